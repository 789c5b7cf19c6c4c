// A stand-in for Google Play services' Polyline, which lives on the device and is absent under
// Robolectric. A line is an entry in its map's list; remove() takes it out.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

    private final int color;
    private final List<Polyline> mapPolylines;

    /**
     * Made only by the stand-in GoogleMap.addPolyline, which passes its own line list.
     */
    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        this.color = options.color;
        this.mapPolylines = mapPolylines;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        mapPolylines.remove(this);
    }
}
