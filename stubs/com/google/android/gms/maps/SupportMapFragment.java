// Stand-in for the Google Maps library, which is not served: a fragment listing the map's markers and camera position instead of drawing a map.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private LinearLayout list;

    public SupportMapFragment() {
        map.setOnChange(this::render);
    }

    /** Hands the map to the callback on the main thread, after the current message. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // The map is handed over even when no view has been created, unlike the library, whose
        // callback waits until the map is ready.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(8);
        list.setPadding(pad, pad, pad, pad);
        scroll.addView(list);
        render();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        list = null;
    }

    /** Rebuilds the view: the camera line, then one row per marker. */
    private void render() {
        if (list == null) return;
        list.removeAllViews();
        TextView camera = new TextView(list.getContext());
        LatLng target = map.getCameraTarget();
        camera.setText(target == null ? "Camera not moved"
                : String.format(Locale.US, "Camera: %.5f, %.5f, zoom %.1f",
                        target.latitude, target.longitude, map.getCameraZoom()));
        list.addView(camera);
        for (Marker marker : map.getMarkers()) {
            LinearLayout row = new LinearLayout(list.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(4), 0, dp(4));
            Bitmap bitmap = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (bitmap != null) {
                ImageView icon = new ImageView(list.getContext());
                icon.setImageBitmap(bitmap);
                row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            }
            TextView text = new TextView(list.getContext());
            String title = marker.getTitle() == null ? "" : marker.getTitle();
            text.setText(marker.getPosition() == null ? title : title + "\n" + marker.getPosition());
            text.setPadding(dp(8), 0, 0, 0);
            row.addView(text);
            list.addView(row);
        }
    }

    private int dp(int value) {
        return Math.round(value * list.getResources().getDisplayMetrics().density);
    }

    /** The map this fragment shows (the one getMapAsync hands out). */
    public GoogleMap getMap() {
        // The library's fragment hands out its map only through getMapAsync; this getter is the
        // stub's own.
        return map;
    }
}
