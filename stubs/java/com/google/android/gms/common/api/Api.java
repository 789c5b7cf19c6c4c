// A stand-in for Google Play services' Api, which lives on the device and is absent under
// Robolectric. It stands for a service that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
