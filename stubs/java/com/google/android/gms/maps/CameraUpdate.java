// Stand-in for Play services' CameraUpdate: a camera move to a target and zoom, or by a zoom step.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final LatLng target_;
    private final float zoom_;
    private final boolean byStep_;

    CameraUpdate(LatLng target, float zoom, boolean byStep) {
        target_ = target;
        zoom_ = zoom;
        byStep_ = byStep;
    }

    /** The camera after this move (used by the stand-in map). */
    public CameraPosition applyTo(CameraPosition camera) {
        float zoom = byStep_ ? camera.zoom + zoom_ : zoom_;
        return new CameraPosition(target_ != null ? target_ : camera.target,
                Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }
}
