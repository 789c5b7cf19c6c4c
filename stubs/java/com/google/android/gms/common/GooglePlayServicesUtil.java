// A stand-in for Google Play services' GooglePlayServicesUtil, which lives on the device and is
// absent under Robolectric. The stand-ins are always there, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Null for SUCCESS, as with the real method. No other code can come from this stand-in, and
     * there is no service here that a dialog could offer to install or update, so it is null too.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
