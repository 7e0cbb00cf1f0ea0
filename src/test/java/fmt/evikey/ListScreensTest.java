/*
 * Drives the paired-key list, the phone's event log, the key history read over NFC and the events
 * map under Robolectric, with keys played by SimulatedKey. Each test first seeds PairingKeyStore,
 * EventLogStore or a simulated key's memory, then builds the activity, then acts and checks
 * toasts, list rows and store contents. Rows are read back from the item_text view of the visible
 * list children. Swipes are replayed as raw touch events. A key's history is laid out with history
 * and slot: a header, then one two-block slot per event.
 */
package fmt.evikey;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import fmt.NFC.SimulatedKey;
import fmt.evikey.activity.DisplayListEventsKeyActivity;
import fmt.evikey.activity.DisplayListPairingKeyActivity;
import fmt.evikey.activity.DisplayListPhoneActivity;
import fmt.evikey.activity.MapsEventsActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import unnamed.EventEntry;
import unnamed.EventInfo;
import unnamed.EventLogStore;
import unnamed.PairingKey;
import unnamed.PairingKeyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so toasts, the location manager and the system clock are shadowed and
 * can be read or driven from the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Id and pairing key of a second key, distinct from KeyTaps.KEY_ID. They serve as a wrong key,
     * an unpaired key, or the pairing key a refusing key answers to.
     */
    private static final byte[] OTHER_ID = {0x04, 0x55, 0x66, 0x77};
    private static final byte[] OTHER_PAIRING_KEY = {5, 6, 7, 8};

    /**
     * Application context used to open the stores and resolve expected strings; set in start after
     * KeyTaps.setUp.
     */
    private Context app;

    @Before
    public void start() {
        KeyTaps.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void swipedKeyIsDeletedWithItsEventsWhenItIsTapped() {
        // Two stored keys, with the paired one showing as Car and the inserted one as Bike, plus
        // one event logged for KEY_ID. A delete must remove only the deleted key's event.
        KeyTaps.pairedKey();
        new PairingKeyStore(app).insertKey(new PairingKey(OTHER_ID, OTHER_PAIRING_KEY, 0, 0, "Bike"));
        new SimulatedKey(OTHER_ID, OTHER_PAIRING_KEY);
        new EventLogStore(app).insertEvent(new EventEntry(KeyTaps.KEY_ID, EventEntry.WRITE_NAME, null));
        ActivityController<DisplayListPairingKeyActivity> controller =
                Robolectric.buildActivity(DisplayListPairingKeyActivity.class).setup();
        SwipeMenuListView list = controller.get().findViewById(android.R.id.list);
        // The list is read only after KeyTaps.idle.
        KeyTaps.idle();
        assertEquals("Car", rowText(list, 0));

        // Opens the row's swipe menu with a real drag. Its first button is the delete entry, which
        // only arms the delete until a key is tapped.
        swipe(list, 0);
        list.getOpenMenuView().getChildAt(0).performClick();
        // Tapping a key other than the selected one is refused with wrong_key, and both keys and
        // the event stay.
        KeyTaps.tap(controller, OTHER_ID);
        assertEquals(app.getString(R.string.wrong_key), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getCount());
        assertTrue(new PairingKeyStore(app).hasKey(KeyTaps.KEY_ID));
        assertEquals(1, new EventLogStore(app).size());

        // The matching key completes the delete: the stored key and its one event go, and the list
        // rebuilds to Bike alone.
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
        assertEquals(app.getString(R.string.success_Delete_key), ShadowToast.getTextOfLatestToast());
        assertFalse(new PairingKeyStore(app).hasKey(KeyTaps.KEY_ID));
        assertEquals(0, new EventLogStore(app).size());
        assertEquals(1, list.getCount());
        assertEquals("Bike", rowText(list, 0));
    }

    @Test
    public void phoneLogListsNewestFirstAndMapsTheSelectedEntries() {
        // The second entry is logged a simulated minute later, so the two timestamps differ and
        // the newer colour write must head the list.
        EventLogStore log = new EventLogStore(app);
        log.insertEvent(new EventEntry(KeyTaps.KEY_ID, EventEntry.WRITE_NAME, null));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        log.insertEvent(new EventEntry(KeyTaps.KEY_ID, EventEntry.TYPE_COLOR_WRITE, null));
        DisplayListPhoneActivity activity = Robolectric.buildActivity(DisplayListPhoneActivity.class).setup().get();
        SwipeMenuListView list = activity.findViewById(android.R.id.list);
        KeyTaps.idle();
        assertEquals(app.getString(R.string.btColor), rowText(list, 0));
        assertEquals(app.getString(R.string.RecordName), rowText(list, 1));

        // A plain tap outside selection mode shows a toast ending in " at " plus the entry's time
        // as HH:mm:ss.
        shadowOf(list).performItemClick(0);
        Date newest = ((EventEntry) list.getItemAtPosition(0)).getDate();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(
                " " + app.getString(R.string.at) + " " + new SimpleDateFormat("HH:mm:ss").format(newest)));

        // A long press enters selection mode and shows the map button but selects nothing. The map
        // is therefore refused with dialog_dal_errorEmpty until row 1 is tapped.
        list.getChildAt(1).performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.IB_map).getVisibility());
        KeyTaps.click(activity, R.id.IB_map);
        assertEquals(app.getString(R.string.dialog_dal_errorEmpty), ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(1);
        KeyTaps.click(activity, R.id.IB_map);

        // The map activity must receive exactly the selected entries, as a list under
        // eventsLogPhoneList.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsEventsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList(list.getItemAtPosition(1)), started.getSerializableExtra("eventsLogPhoneList"));
    }

    @Test
    public void keyHistoryIsReadFromTheTappedKey() {
        // Header with pointer 2 and count 2; slot 1 holds event 1 and slot 2 event 3. Slot 2 is
        // the newest, so it is listed first.
        SimulatedKey key = KeyTaps.pairedKey();
        history(key, 2, 2);
        slot(key, 1, 1);
        slot(key, 2, 3);
        ActivityController<DisplayListEventsKeyActivity> controller =
                Robolectric.buildActivity(DisplayListEventsKeyActivity.class).setup();
        DisplayListEventsKeyActivity activity = controller.get();
        KeyTaps.idle();
        // Until a key is tapped, the screen waits behind the displayProgressDialog fragment.
        DialogFragment waiting = (DialogFragment) activity.getFragmentManager().findFragmentByTag("displayProgressDialog");
        assertTrue(waiting.getDialog().isShowing());

        KeyTaps.tap(controller, KeyTaps.KEY_ID);

        assertEquals(app.getString(R.string.NFCreadCompled), ShadowToast.getTextOfLatestToast());
        ListView list = activity.findViewById(android.R.id.list);
        // Two slots counted, two rows, newest first.
        assertEquals(2, list.getCount());
        assertEquals(app.getString(R.string.WrgPIN), rowText(list, 0));
        assertEquals(app.getString(R.string.GDpwdAdmin), rowText(list, 1));
    }

    @Test
    public void mapMarksLocatedEntriesAndThePhonePosition() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fixed timestamp, so the marker title's date is predictable.
        Date date = new Date(1_600_000_000_000L);
        // EventEntry takes longitude before latitude here, as the LatLng checks below show. The
        // middle entry has no location and must get no marker.
        ArrayList<EventEntry> entries = new ArrayList<>(Arrays.asList(
                new EventEntry(KeyTaps.KEY_ID, EventEntry.WRITE_NAME, 2.35, 48.85, date),
                new EventEntry(KeyTaps.KEY_ID, EventEntry.WRITE_NAME, null),
                new EventEntry(KeyTaps.KEY_ID, EventEntry.WRITE_NAME, -70.65, -33.45, date)));
        Intent intent = new Intent(app, MapsEventsActivity.class).putExtra("eventsLogPhoneList", entries);
        MapsEventsActivity activity = Robolectric.buildActivity(MapsEventsActivity.class, intent).setup().get();
        KeyTaps.idle();
        GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // Only the two located entries are marked, in list order.
        assertEquals(2, map.getMarkers().size());
        assertEquals(new LatLng(48.85, 2.35), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(-33.45, -70.65), map.getMarkers().get(1).getPosition());
        assertEquals(DateFormat.getDateInstance().format(date) + " : " + app.getString(R.string.RecordName),
                map.getMarkers().get(0).getTitle());

        // A GPS fix for the phone is pushed through the shadow location manager. It must add a
        // current_position marker after the event markers and move the camera target to it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.76);
        here.setLongitude(4.83);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        KeyTaps.idle();

        assertEquals(3, map.getMarkers().size());
        assertEquals(app.getString(R.string.current_position), map.getMarkers().get(2).getTitle());
        assertEquals(new LatLng(45.76, 4.83), map.getCameraTarget());
    }

    @Test
    public void fullRingBufferIsReadFromThePointerDownThenFromTheLastSlot() {
        // A wrapped buffer: the count of 20 exceeds the 15 slots written, and the pointer sits at
        // slot 4.
        SimulatedKey key = KeyTaps.pairedKey();
        history(key, 4, 20);
        for (int j = 1; j <= 15; j++) {
            slot(key, j, j);
        }
        ActivityController<DisplayListEventsKeyActivity> controller =
                Robolectric.buildActivity(DisplayListEventsKeyActivity.class).setup();
        KeyTaps.tap(controller, KeyTaps.KEY_ID);

        ListView list = controller.get().findViewById(android.R.id.list);
        // Newest first: from the pointer down to slot 1, then wrapping to slot 15 and down to slot
        // 5 just above the pointer. That gives 15 rows with no repeat.
        int[] newestFirst = {4, 3, 2, 1, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5};
        assertEquals(newestFirst.length, list.getCount());
        for (int i = 0; i < newestFirst.length; i++) {
            // The expected text comes from an EventInfo with the same event code, so this checks
            // order rather than wording.
            String expected = new EventInfo(app, 0, 0, newestFirst[i]).getEventMessage();
            assertEquals(expected, ((EventInfo) list.getItemAtPosition(i)).getEventMessage());
        }
    }

    @Test
    public void emptyStoresHideTheLists() {
        // Nothing was stored, so both list views must be GONE rather than shown empty.
        Activity keys = Robolectric.buildActivity(DisplayListPairingKeyActivity.class).setup().get();
        Activity log = Robolectric.buildActivity(DisplayListPhoneActivity.class).setup().get();

        assertEquals(View.GONE, keys.findViewById(android.R.id.list).getVisibility());
        assertEquals(View.GONE, log.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void keyRefusingItsPairingKeyOnDeleteIsKept() {
        KeyTaps.pairedKey();
        // Same id as the paired key but another pairing key. The tapped key refuses the pairing
        // key stored for it.
        new SimulatedKey(KeyTaps.KEY_ID, OTHER_PAIRING_KEY);
        ActivityController<DisplayListPairingKeyActivity> controller =
                Robolectric.buildActivity(DisplayListPairingKeyActivity.class).setup();
        SwipeMenuListView list = controller.get().findViewById(android.R.id.list);
        KeyTaps.idle();
        deleteFirstKeyByTap(list, controller);

        // A refusal aborts the delete: the stored key and its row stay.
        assertEquals(app.getString(R.string.key_invalided_operation_aborted), ShadowToast.getTextOfLatestToast());
        assertTrue(new PairingKeyStore(app).hasKey(KeyTaps.KEY_ID));
        assertEquals(1, list.getCount());

        // Reset so the second check cannot pass on the first case's toast.
        ShadowToast.reset();
        // Second case: the key is found, then leaves before the delete completes. The outcome must
        // be the same.
        KeyTaps.keyLeavesOnceFound();
        deleteFirstKeyByTap(list, controller);
        assertEquals(app.getString(R.string.key_invalided_operation_aborted), ShadowToast.getTextOfLatestToast());
        assertTrue(new PairingKeyStore(app).hasKey(KeyTaps.KEY_ID));
    }

    @Test
    public void historyUnderAStoredKeyOfAnotherLengthIsNotRead() {
        // KEY_ID is stored under a pairing key of another length than the simulated key's. The
        // history read must fail with NFCreadError and fill no rows.
        SimulatedKey key = KeyTaps.keyPairedUnderAShortKey();
        history(key, 1, 1);
        slot(key, 1, 1);
        ActivityController<DisplayListEventsKeyActivity> controller =
                Robolectric.buildActivity(DisplayListEventsKeyActivity.class).setup();
        KeyTaps.tap(controller, KeyTaps.KEY_ID);

        assertEquals(app.getString(R.string.NFCreadError), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) controller.get().findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void unpairedKeyTappedForHistoryIsRefused() {
        // OTHER_ID is never stored, so the tap is refused with MsgNoEvikey. No
        // displayProgressDialog fragment may remain, and the list stays empty.
        new SimulatedKey(OTHER_ID, OTHER_PAIRING_KEY);
        ActivityController<DisplayListEventsKeyActivity> controller =
                Robolectric.buildActivity(DisplayListEventsKeyActivity.class).setup();

        KeyTaps.tap(controller, OTHER_ID);

        assertEquals(app.getString(R.string.MsgNoEvikey), ShadowToast.getTextOfLatestToast());
        assertNull(controller.get().getFragmentManager().findFragmentByTag("displayProgressDialog"));
        assertEquals(0, ((ListView) controller.get().findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void secondTapUnselectsAndSecondLongPressLeavesSelection() {
        new EventLogStore(app).insertEvent(new EventEntry(KeyTaps.KEY_ID, EventEntry.WRITE_NAME, null));
        DisplayListPhoneActivity activity = Robolectric.buildActivity(DisplayListPhoneActivity.class).setup().get();
        SwipeMenuListView list = activity.findViewById(android.R.id.list);
        KeyTaps.idle();
        // One logged entry; a long press enters selection mode.
        list.getChildAt(0).performLongClick();

        // The first tap selects row 0 and the second unselects it, so the map button finds nothing
        // selected and starts no screen.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(0);
        KeyTaps.click(activity, R.id.IB_map);
        assertEquals(app.getString(R.string.dialog_dal_errorEmpty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second long press leaves selection mode and hides the map button again.
        list.getChildAt(0).performLongClick();
        assertEquals(View.GONE, activity.findViewById(R.id.IB_map).getVisibility());
    }

    /** The item_text of the row shown at this position. */
    private static String rowText(ListView list, int position) {
        // getChildAt counts only laid-out rows, so the adapter position is shifted by the first
        // visible one. A row scrolled out of view gives null and fails on the next line.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.item_text)).getText().toString();
    }

    /** The first row's delete entry, then the key tapped. */
    private static void deleteFirstKeyByTap(SwipeMenuListView list, ActivityController<?> controller) {
        // openMenu skips the drag that swipe replays; child 0 of the open menu is the delete
        // button.
        list.openMenu(0);
        list.getOpenMenuView().getChildAt(0).performClick();
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
    }

    /** A finger dragged right to left across the row. */
    private static void swipe(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The drag runs along the row's vertical middle, from 80% to 20% of the list width in
        // three steps, enough for the list to open the row's menu.
        float y = row.getTop() + row.getHeight() / 2f;
        float[] xs = {list.getWidth() * 0.8f, list.getWidth() * 0.5f, list.getWidth() * 0.2f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // All three events share one down time and are 20 ms apart. Each is recycled after
        // dispatch, since MotionEvent.obtain takes from a pool.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i, actions[i], xs[i], y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        KeyTaps.idle();
    }

    /** The key's history header: event log present (0x0049), then pointer and count (0x00A0). */
    private static void history(SimulatedKey key, int pointer, int count) {
        key.write(0x0049, new byte[] {0, 0, 3, 0});
        // A pointer byte, then the count in three big-endian bytes: pointer 4 and count 20 give
        // {4, 0, 0, 20}. Count bits above 24 are dropped.
        key.write(0x00A0, new byte[] {(byte) pointer, (byte) (count >> 16), (byte) (count >> 8), (byte) count});
    }

    /** Event slot j (two blocks): powered days, powered seconds, then the event code. */
    private static void slot(SimulatedKey key, int j, int event) {
        // Slots start at 0x00A2, two blocks apart: slot 1 at 0x00A2, slot 2 at 0x00A4, slot 15 at
        // 0x00BE. Only the last byte varies, and the event code is cut to one byte.
        key.write(0x00A2 + (j - 1) * 2, new byte[] {0, 1, 0, 0, 0x0E, 0x10, 0, (byte) event});
    }
}
