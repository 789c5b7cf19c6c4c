// A stand-in for Google Play services' AdView, which lives on the device and is absent under
// Robolectric. There is no ad service here: no ad ever loads, so the view stays GONE and the
// listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
        // No ad service: the request is dropped and onAdLoaded never comes.
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
