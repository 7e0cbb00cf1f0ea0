// Stand-in for the Google Maps library, which is not served: receives the map once it is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
