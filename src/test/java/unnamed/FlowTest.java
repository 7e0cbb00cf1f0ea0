/*
 * Drives real activities under Robolectric to check three app flows. The first is how cancelling
 * or dismissing the SOS progress dialog decides which event the next key tap logs. The second is
 * how PermissionRequester asks only for missing permissions and turns results into one of four
 * callbacks. The third is how location fixes reach ChangeNameActivity only once the fine-location
 * permission is granted. KeyTaps.setUp runs before every test, Screen records the last permission
 * callback it received as a string, and permissions are granted on the application shadow before
 * the request they should affect.
 */
package unnamed;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;

import fmt.evikey.KeyTaps;
import fmt.evikey.activity.ChangeNameActivity;
import fmt.evikey.activity.MainBisActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlowTest {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    /** The main screen, telling which permission outcome it was given last. */
    public static class Screen extends MainBisActivity {
        /**
         * Stays null until a callback runs; each callback overwrites it, so only the most recent
         * outcome is visible.
         */
        String outcome;

        @Override public void onPermissionGranted(int code) { outcome = "granted " + code; }
        /**
         * The granted list is appended through its toString, so a single granted permission reads
         * as "[" followed by that permission and "]".
         */
        @Override public void onPermissionPartiallyGranted(int code, ArrayList<String> granted) { outcome = "partially " + code + " " + granted; }
        @Override public void onPermissionDenied(int code) { outcome = "denied " + code; }
        @Override public void onPermissionNeverAskAgain(int code) { outcome = "never " + code; }
    }

    @Before
    public void setUp() {
        KeyTaps.setUp();
    }

    @Test
    public void cancelledProgressDialogReturnsTheScreenToItsStepButADismissKeepsIt() {
        KeyTaps.pairedKey();
        ActivityController<MainBisActivity> controller = Robolectric.buildActivity(MainBisActivity.class).setup();
        MainBisActivity activity = controller.get();

        activity.showSosDialog();
        KeyTaps.idle();
        // Dismissing the dialog from code keeps the SOS step, so the following tap is logged as an
        // SOS write.
        activity.dismissProgressDialog();
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
        // loggedEventType empties the key's log after reading it, so the later check sees only the
        // second tap.
        assertEquals(EventEntry.EVENT_WRITE_SOS, loggedEventType());

        activity.showSosDialog();
        KeyTaps.idle();
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("displayProgressDialog")).getDialog();
        // The back press is sent as a down then an up event, which cancels the dialog rather than
        // dismissing it; the tap after that is logged as an IMEI write, so cancelling returns the
        // screen to that step.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        KeyTaps.idle();
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
        assertEquals(EventEntry.EVENT_WRITE_IMEI, loggedEventType());
    }

    @Test
    public void requestAsksOnlyForThePermissionsNotGrantedYet() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Location is already granted, so the request made during setup lists only the phone-state
        // permission, with request code 1, and no outcome arrives until a result is delivered.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {PHONE}, asked.requestedPermissions);
        assertEquals(1, asked.requestCode);
        assertNull(screen.outcome);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        // With both permissions now held, the request answers granted at once with code 2 and
        // makes no new system request, as the unchanged last request shows.
        new PermissionRequester(screen).request(new ArrayList<>(Arrays.asList(LOCATION, PHONE)), "why", 2);
        assertEquals("granted 2", screen.outcome);
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void resultsReachTheScreenAsOneOfFourOutcomes() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        String[] both = {LOCATION, PHONE};
        // This screen never requested code 2, so the test expects no callback; code 1 is the code
        // asked for at setup, and a result with only one of two granted passes on just the granted
        // one.
        screen.onRequestPermissionsResult(2, both, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertNull(screen.outcome);
        screen.onRequestPermissionsResult(1, both, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals("partially 1 [" + LOCATION + "]", screen.outcome);

        PermissionRequester requester = new PermissionRequester(screen);
        requester.request(new ArrayList<>(Arrays.asList(both)), null, 3);
        requester.onRequestPermissionsResult(3, both, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("granted 3", screen.outcome);

        // When the rationale should be shown, request puts up a dialog first; its positive button
        // goes on to the system request, and a denial then counts as plainly denied.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        requester.request(new ArrayList<>(Arrays.asList(PHONE)), "why", 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KeyTaps.idle();
        requester.onRequestPermissionsResult(4, new String[] {PHONE}, new int[] {PERMISSION_DENIED});
        assertEquals("denied 4", screen.outcome);

        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, false);
        // A denial with no rationale to show gives never-ask-again instead.
        requester.request(new ArrayList<>(Arrays.asList(PHONE)), null, 5);
        requester.onRequestPermissionsResult(5, new String[] {PHONE}, new int[] {PERMISSION_DENIED});
        assertEquals("never 5", screen.outcome);
    }

    @Test
    public void locationReachesTheScreenOnlyWithThePermission() {
        ChangeNameActivity activity = Robolectric.buildActivity(ChangeNameActivity.class).setup().get();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location first = fix(48.85, 2.35);
        // Without the permission, connectLocation leaves getLocation null even after a fix
        // arrives.
        activity.connectLocation();
        shadowOf(manager).simulateLocation(first);
        KeyTaps.idle();
        assertNull(activity.getLocation());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.connectLocation();
        // Once the permission is granted, connectLocation yields the fix already simulated, and
        // later fixes replace it.
        assertEquals(first, activity.getLocation());
        Location second = fix(45.76, 4.84);
        shadowOf(manager).simulateLocation(second);
        KeyTaps.idle();
        assertEquals(second, activity.getLocation());
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Each fix carries the current time instead of the Location default of 0.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The type of the one event the tap logged; the log is emptied for the next tap. */
    private static int loggedEventType() {
        EventLogStore log = new EventLogStore(RuntimeEnvironment.getApplication());
        ArrayList<EventEntry> events = log.loadEvents();
        // Deleting by the test key before the size check empties the log even when the check
        // fails, so each call sees only the taps since the previous one.
        log.deleteEvent(KeyTaps.KEY_ID);
        assertEquals(1, events.size());
        return events.get(0).getType();
    }

}
