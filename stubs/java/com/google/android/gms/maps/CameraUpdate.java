// A stand-in for Google Play services' CameraUpdate, which lives on the device and is absent under
// Robolectric. It holds the move that GoogleMap.moveCamera applies to the current position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    // Either a whole position, or a target with a zoom (null zoom keeps the current one).
    private final CameraPosition position;
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(CameraPosition position) {
        this.position = position;
        this.target = null;
        this.zoom = null;
    }

    CameraUpdate(LatLng target, Float zoom) {
        this.position = null;
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(target, zoom != null ? zoom : current.zoom,
                current.tilt, current.bearing);
    }
}
