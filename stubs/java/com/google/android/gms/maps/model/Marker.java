// A stand-in for Google Play services' Marker, which lives on the device and is absent under
// Robolectric. A marker is an entry in its map's list; remove() takes it out.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final List<Marker> mapMarkers;

    /**
     * Made only by the stand-in GoogleMap.addMarker, which passes its own marker list.
     */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.position = options.position;
        this.mapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
