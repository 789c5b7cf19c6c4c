// A stand-in for Google Play services' AdListener, which lives on the device and is absent under
// Robolectric. AdView never calls it, since no ad ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
