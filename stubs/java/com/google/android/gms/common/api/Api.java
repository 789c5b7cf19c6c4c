// A stand-in for Google Play services' Api, which lives on the device and is absent under
// Robolectric. It only names a service that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
