// A stand-in for Google Play services' MapsInitializer, which lives on the device and is absent
// under Robolectric. There is nothing to set up: the stand-in map needs no service.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
