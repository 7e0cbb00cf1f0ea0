/*
 * Shows a full-screen map with one marker for each logged event that has a position, plus a marker
 * at the phone's current location. onCreate requests the map asynchronously, starts a location
 * connector and reads the event list from the starting intent. onMapReady draws the events and, if
 * a fix is already known, the current position. setLocation draws a fix that arrives after the map
 * is ready and then disconnects the connector.
 */
package fmt.evikey.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fmt.evikey.R;

import java.text.DateFormat;
import java.util.List;

import unnamed.EventEntry;
import unnamed.FragmentUtils;
import unnamed.LocationConnector;
import unnamed.ThemeManager;

public class MapsEventsActivity extends FragmentActivity implements OnMapReadyCallback, LocationConnector.ConnectionListener{

    /**
     * Latest non-null fix; read by onMapReady and setLocation.
     */
    private Location location;
    private GoogleMap map;
    private String TAG = MapsEventsActivity.class.getSimpleName();
    /**
     * Events from the intent extra; null when the extra is absent, in which case no event markers
     * are drawn.
     */
    private List<EventEntry> eventLogs;
    /**
     * Application context, set in onCreate and used by createMarkerIcon.
     */
    private Context context;
     private LocationConnector locationConnector;

    /**
     * Builds a marker bitmap by drawing the event icon over a pin. The bitmap takes the pin's
     * intrinsic size; the icon starts 40 px from the left and 30 from the top, with its bottom at
     * its own height plus 20, so a 48 by 48 icon gets bounds 40,30 to 88,68, and anything past the
     * pin's edge is clipped. Any failure is printed and null is returned.
     */
    public BitmapDescriptor createMarkerIcon(int resId) {
        try {

            Drawable m;

            // The theme-aware getDrawable overload exists from Lollipop on, and a different pin
            // resource is used there.
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){

                m = context.getResources().getDrawable(R.drawable.ic_place_color_24dp, getTheme());
            }else{
            m= context.getResources().getDrawable(R.drawable.ic_place_default_24dp);
            }

            m.setBounds(0, 0, m.getIntrinsicWidth(), m.getIntrinsicHeight());

            Drawable icon = context.getResources().getDrawable(resId);
            icon.setBounds(40, 30, icon.getIntrinsicWidth() + 40, icon.getIntrinsicHeight() + 20);

            Bitmap mutableBitmap = Bitmap.createBitmap(m.getIntrinsicWidth(), m.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(mutableBitmap);
            m.draw(c);
            icon.draw(c);

            return BitmapDescriptorFactory.fromBitmap(mutableBitmap);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    @Override
    public void onMapReady( GoogleMap googleMap) {

        map=googleMap;

        if(eventLogs!= null)   { int i = 0;

        for (EventEntry eventEntry : eventLogs) {
            // Entries without a location are stored at 0, 0 and get no marker; any other
            // position, west or south included, does.
            if (eventEntry.getLatitude() != 0 | eventEntry.getLongitude() != 0) {
                LatLng loc = new LatLng(eventEntry.getLatitude(), eventEntry.getLongitude());

                BitmapDescriptor marker = createMarkerIcon(eventEntry.getIconResId(this));
                Marker designation;

                // The title is the event's date in the default locale's date format, then its
                // description.
                designation = map.addMarker(new MarkerOptions()
                        .position(loc)
                        .icon(marker)
                        .title(DateFormat.getDateInstance().format(eventEntry.getDate()) + " : " + eventEntry.getDescription(this)));

                designation.setTag(i);

            }
            i++;
        }
    }

        // A location can arrive before the map is ready. In that case it is drawn here instead of
        // in setLocation.
        if(this.getLocation()!=null) {
            LatLng position = new LatLng(getLocation().getLatitude(), getLocation().getLongitude());
            // Zoom level 10 centred on the current position.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 10));
            map.addMarker(new MarkerOptions()
                    .position(position)
                    .title(getResources().getString(R.string.current_position)));

        }

    }
    @Override
    public void setLocation(Location location) {
        Log.d(TAG, "location" + location);
        if(location != null) {
            this.location = location;
        }

        if(map!=null && getLocation()!=null){
            LatLng position = new LatLng(getLocation().getLatitude(), getLocation().getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 10));
            map.addMarker(new MarkerOptions()
                    .position(position)
                    .title(getResources().getString(R.string.current_position)));

        }
        locationConnector.disconnect();


    }

    public Location getLocation() {
        return location;
    }

    @Override
    protected void onDestroy() {
        // The map may never have become ready to disconnect it.
        locationConnector.disconnect();
        super.onDestroy();
    }

    public void connectLocation(){
        // Delivers location updates to setLocation. A new connector is created on each call.
        locationConnector = new LocationConnector(this, this);
        locationConnector.connect();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FragmentUtils.attachActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_events);
        ThemeManager.getInstance().applyTheme(this);
        // Hides the status bar for the map.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);
        connectLocation();
        Intent intent = getIntent();
        context = getApplicationContext();
        // Unchecked cast of the serialized list; a missing extra leaves eventLogs null.
        eventLogs = (List<EventEntry>) intent.getSerializableExtra("eventsLogPhoneList");


    }
}
