// A stand-in for Google Play services' BitmapDescriptor, which lives on the device and is absent
// under Robolectric. Nothing is drawn, so it carries no image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
