// A stand-in for Google Play services' OnMapReadyCallback, which lives on the device and is absent
// under Robolectric.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
