// A stand-in for Google Play services' FusedLocationProviderApi, which lives on the device and is
// absent under Robolectric.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);
}
