// A stand-in for Google Play services' PolylineOptions, which lives on the device and is absent
// under Robolectric. Nothing is drawn, so only the colour is kept.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    int color = 0xFF000000;

    public PolylineOptions addAll(Iterable<LatLng> latLngs) {
        return this;
    }

    public PolylineOptions color(int argb) {
        color = argb;
        return this;
    }
}
