// Stand-in for the Google Maps library, which is not served: a marker added to the map, with a free tag.
package com.google.android.gms.maps.model;

public class Marker {

    /**
     * Position, icon and title are fixed here; the library's Marker also has setters for them.
     */
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private Object tag;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
