// A stand-in for Google Play services' AdRequest, which lives on the device and is absent under
// Robolectric. It carries nothing: no ad service reads it.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
