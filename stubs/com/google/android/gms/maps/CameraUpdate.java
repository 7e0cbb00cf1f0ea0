// Stand-in for the Google Maps library, which is not served: a camera move to a target and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /**
     * getTarget and getZoom exist only in this stub; the library's CameraUpdate exposes no
     * getters.
     */
    public LatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }
}
