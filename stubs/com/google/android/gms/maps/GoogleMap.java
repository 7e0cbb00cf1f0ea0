// Stand-in for the Google Maps library, which is not served: no map is drawn; it records markers and the camera and tells its fragment to show them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    /**
     * This marker list, getCameraTarget and getCameraZoom are this stub's own; the library's
     * GoogleMap gives its camera through getCameraPosition and has no getter for the markers added
     * to it.
     */
    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;
    private Runnable onChange;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        changed();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        changed();
    }

    /** Markers in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Target of the last camera move, or null. */
    public LatLng getCameraTarget() {
        return camera == null ? null : camera.getTarget();
    }

    /** Zoom of the last camera move, or 0 when the camera never moved. */
    public float getCameraZoom() {
        return camera == null ? 0f : camera.getZoom();
    }

    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    private void changed() {
        if (onChange != null) onChange.run();
    }
}
