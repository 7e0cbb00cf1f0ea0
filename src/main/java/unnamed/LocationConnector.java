/*
 * One LocationListener field is registered with every provider, so the single removeUpdates call
 * in disconnect ends all of them. Each new location from either provider reaches the listener as
 * the time and distance thresholds allow.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * Supplies the phone's location: connect() starts updates from the GPS and
 * network providers and hands the last known and each new location to the listener;
 * disconnect() stops them. Without ACCESS_FINE_LOCATION, connect() does nothing.
 */
public class LocationConnector {
    /**
     * Minimum interval between updates passed to requestLocationUpdates: 10 seconds.
     */
    private static final long MIN_TIME_MS = 10000;
    /**
     * Minimum movement in metres, passed with MIN_TIME_MS in each provider's registration.
     */
    private static final float MIN_DISTANCE_M = 10;

    private final Context context;
    private final ConnectionListener listener;

    /**
     * Receives the locations; the screens implement it.
     */
    public interface ConnectionListener {
        void setLocation(Location location);
    }

    // All four methods are implemented: before API 30 they are abstract in LocationListener.
    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Runs on the main thread, because connect registers with the main looper, so the
            // listener can update views.
            listener.setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationConnector(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Starts the updates on the main looper, then hands over the newest last known location, if
     * any. The updates start first, so a listener that calls disconnect() from setLocation stops
     * them.
     */
    public void connect() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Keeps whichever provider's cached location is newest by getTime. Example: a GPS reading
        // at time 1000 loses to a network reading at 2000.
        Location lastKnown = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Skips providers the device lacks, since requestLocationUpdates throws
            // IllegalArgumentException for an unknown provider.
            if (!manager.getAllProviders().contains(provider)) {
                continue;
            }
            manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, updates, Looper.getMainLooper());
            Location location = manager.getLastKnownLocation(provider);
            // A provider with no cached location returns null, so only the other provider's
            // location is considered.
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                lastKnown = location;
            }
        }
        // When neither provider has a cached location, nothing is delivered now; the first live
        // update comes later.
        if (lastKnown != null) {
            listener.setLocation(lastKnown);
        }
    }

    /**
     * Stops the location updates; does nothing if none were started.
     */
    public void disconnect() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
    }
}
