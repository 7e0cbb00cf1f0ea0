/*
 * Exercises MainBisActivity end to end: its boom menus and theme, pairing an unknown key with a
 * picked PIN, and each operation that writes a record to a paired key's memory at 0x60 and logs
 * one event. A fresh activity is built before every test. An operation is armed by a menu entry,
 * the logo or a PIN dialog, and the key tap that follows completes it; a tap with nothing armed
 * records the phone id. Each check reads the key's memory back in 4-byte blocks and reads
 * EventLogStore, which returns null when nothing was logged. The error tests require both to stay
 * untouched.
 */
package fmt.evikey;

import android.Manifest;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nightonke.boommenu.BoomMenuButton;

import fmt.NFC.SimulatedKey;
import fmt.evikey.activity.MainBisActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.EventEntry;
import unnamed.EventLogStore;
import unnamed.PairingKey;
import unnamed.PairingKeyStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * An id with no simulated key in the first check of tagsWithoutAPairedKeyGoNowhere, then given
     * an unpaired key.
     */
    private static final byte[] OTHER_ID = {0x0A, 0x0B, 0x0C, 0x0D};

    /**
     * Built in start for every test; tap needs the controller, while dialogs and views are read
     * from the activity.
     */
    private ActivityController<MainBisActivity> controller;
    private MainBisActivity activity;

    @Before
    public void start() {
        KeyTaps.setUp();
        controller = Robolectric.buildActivity(MainBisActivity.class).setup();
        activity = controller.get();
        KeyTaps.idle();
    }

    // ---- what the main screen does ----

    @Test
    public void screenShowsItsMenusInThePickedThemeAndAsksForPermissions() {
        // Each menu id paired with the number of entries it must open with. reboom closes each
        // menu before the next one is clicked.
        int[][] menus = {{R.id.bmb, 5}, {R.id.bmb1, 4}, {R.id.bmb3, 3}};
        for (int[] menu : menus) {
            BoomMenuButton button = activity.findViewById(menu[0]);
            button.performClick();
            assertEquals(menu[1], button.getBoomButtons().size());
            button.reboom();
        }
        assertNotNull(((ImageView) activity.findViewById(R.id.IV_logo)).getDrawable());
        // The default theme's colorPrimaryButton.
        assertEquals(0xFF607D8B, buttonColour(activity));
        // On start, the screen asks for fine location and phone state, in that order.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // commit writes synchronously, and only a screen built afterwards takes the new theme, so
        // a second activity is built for the check.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("generalPref_changeTheme", "2").commit();
        assertEquals(0xFF1E88E5, buttonColour(Robolectric.buildActivity(MainBisActivity.class).setup().get()));
    }

    @Test
    public void unknownKeyIsPairedWithThePinPicked() {
        // A key not yet stored, with a name written at 0x46. The first tap is refused with
        // MsgNoEvikey and opens the pairing dialog where the PIN is picked.
        SimulatedKey key = new SimulatedKey(KeyTaps.KEY_ID, KeyTaps.PAIRING_KEY);
        key.write(0x46, "Car key".getBytes());
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
        assertEquals(activity.getString(R.string.MsgNoEvikey), ShadowToast.getTextOfLatestToast());

        KeyTaps.enterPin(activity, "GetInformationFullKeyDialog", 1, 2, 3, 4);
        // The second tap, with 1 2 3 4 picked, stores the key's pairing key and a name beginning
        // with the one on the key; startsWith allows for anything after it.
        KeyTaps.tap(controller, KeyTaps.KEY_ID);

        assertEquals(activity.getString(R.string.success_saving_key), ShadowToast.getTextOfLatestToast());
        PairingKey stored = new PairingKeyStore(activity).findPairingKey(KeyTaps.KEY_ID);
        assertArrayEquals(KeyTaps.PAIRING_KEY, stored.getKey());
        assertTrue(stored.getName().startsWith("Car key"));
    }

    @Test
    public void pairingWithAWrongPinStoresNothing() {
        new SimulatedKey(KeyTaps.KEY_ID, KeyTaps.PAIRING_KEY);
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
        // Same flow with 4 3 2 1: the tap ends in NFCWritePassKey and no key is stored.
        KeyTaps.enterPin(activity, "GetInformationFullKeyDialog", 4, 3, 2, 1);
        KeyTaps.tap(controller, KeyTaps.KEY_ID);

        assertEquals(activity.getString(R.string.NFCWritePassKey), ShadowToast.getTextOfLatestToast());
        assertFalse(new PairingKeyStore(activity).hasKey(KeyTaps.KEY_ID));
    }

    @Test
    public void pairedKeyTappedRecordsThisPhone() {
        SimulatedKey key = KeyTaps.pairedKey();
        // With nothing armed, tapping a paired key writes a type 0x01 record of this phone's
        // ANDROID_ID into six blocks at 0x60 and logs EVENT_WRITE_IMEI.
        KeyTaps.tap(controller, KeyTaps.KEY_ID);

        assertArrayEquals(KeyTaps.record(0x01, KeyTaps.ANDROID_ID.getBytes()), key.read(0x60, 6));
        assertLogged(EventEntry.EVENT_WRITE_IMEI);
    }

    @Test
    public void infoEntryShowsWhatTheKeyHolds() {
        SimulatedKey key = KeyTaps.pairedKey();
        key.write(0x49, new byte[] {0, 0, 3, 0});
        key.write(0x4A, new byte[] {0, 4, 0, 4});
        key.write(0x46, "Car key".getBytes());
        key.write(0x45, new byte[] {1, 3, 3, 3});
        // temperature 25,50, voltage 3,30, time on (days 00 45, seconds 00 00 14 45 = 14*256+45),
        // 2 unread bytes, transfer (7 s), 2 unread bytes
        key.write(0x40, new byte[] {0x25, 0x50, 0x03, 0x30, 0, 0x45, 0, 0, 0x14, 0x45,
                0, 0, 0, 0, 0, 0, 0, 0x07, 0, 0});
        key.write(0x4D, new byte[] {0, 3, 0, 0, 0, 0, 0, 0x30, 0, 0, 1, 0, 0, 0, 0, 0});
        key.write(0x80, new byte[] {0, 2, 0, 0x15});

        // The info dialog must show each value read from the blocks above; the name is again
        // matched only by prefix.
        View info = readInfo();
        assertTrue(text(info, R.id.TV_name).startsWith("Car key"));
        assertEquals("4.2", text(info, R.id.TV_version));
        assertEquals("25,50 \u00b0C", text(info, R.id.TV_temperature));
        assertEquals("3,30 V", text(info, R.id.TV_VCC_MCU));
        // 45 days fold into a month; 3629 s keep their inner zero minutes
        assertEquals("1 mo 15 d 1 h 0 min 29 s ", text(info, R.id.TV_time));
        assertEquals("7 s ", text(info, R.id.TV_transfer));
        assertEquals("4 min 16 s ", text(info, R.id.TV_standby));
        assertEquals("PIN: OK - IEMI: OK", text(info, R.id.TV_PIN_IMEI));
        assertEquals(activity.getString(R.string.Level_4_radBut), text(info, R.id.TV_security));
        assertEquals(activity.getString(R.string.MsgNewNameSaved), text(info, R.id.TV_evikey_message));
        assertEquals(activity.getColor(R.color.Lava_red), colour(info, R.id.LL_LED_1));
        assertEquals(activity.getColor(R.color.Ocean_blue), colour(info, R.id.LL_LED_2));
    }

    @Test
    public void sosEntryWritesTheSosRecord() {
        SimulatedKey key = KeyTaps.pairedKey();
        // Entry 1 of bmb3 arms the SOS write; its record carries 16 zero bytes and fills six
        // blocks.
        KeyTaps.boom(activity, R.id.bmb3, 1);
        KeyTaps.tap(controller, KeyTaps.KEY_ID);

        assertArrayEquals(KeyTaps.record(0x17, new byte[16]), key.read(0x60, 6));
        assertLogged(EventEntry.EVENT_WRITE_SOS);
    }

    @Test
    public void deleteUserEntryWritesTheErasePinRecord() {
        SimulatedKey key = KeyTaps.pairedKey();
        // Entry 2 of bmb3 asks for a PIN first. The record then holds the picked 1 2 3 4 and fills
        // three blocks.
        KeyTaps.boom(activity, R.id.bmb3, 2);
        KeyTaps.enterPin(activity, "PinAuthenticationDialog", 1, 2, 3, 4);
        KeyTaps.tap(controller, KeyTaps.KEY_ID);

        assertArrayEquals(KeyTaps.record(0x15, "1234".getBytes()), key.read(0x60, 3));
        assertLogged(EventEntry.EVENT_REMOVE_USER_ACCESS);
    }

    @Test
    public void logoWritesThePinRecord() {
        SimulatedKey key = KeyTaps.pairedKey();
        writeLogoPin();

        assertArrayEquals(KeyTaps.record(0x00, "5678".getBytes()), key.read(0x60, 3));
        assertLogged(EventEntry.EVENT_TYPE_PIN_WRITE);
    }

    // ---- rules and error paths ----

    @Test
    public void refusedPairingKeyWritesAndLogsNothing() {
        KeyTaps.pairedKey();
        // Replaces the key behind KEY_ID with one that answers to a pairing key other than the
        // stored one, so the write is refused with NFCWriteError.
        SimulatedKey key = new SimulatedKey(KeyTaps.KEY_ID, new byte[] {9, 9, 9, 9});
        KeyTaps.tap(controller, KeyTaps.KEY_ID);

        assertEquals(activity.getString(R.string.NFCWriteError), ShadowToast.getTextOfLatestToast());
        // Twenty-four zero bytes mean nothing reached the record area. loadEvents gives null, not
        // an empty list, when the log is empty.
        assertArrayEquals(new byte[24], key.read(0x60, 6));
        assertNull(new EventLogStore(activity).loadEvents());
    }

    @Test
    public void storedKeyOfAnotherLengthWritesAndReadsNothing() {
        // Every operation is tried in turn against a key stored under a pairing key of another
        // length. assertRefused checks the log after each, so a single logged event would fail
        // every later check.
        KeyTaps.keyPairedUnderAShortKey();
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
        assertRefused(R.string.NFCWritePassKey);
        KeyTaps.boom(activity, R.id.bmb3, 1);
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
        assertRefused(R.string.NFCWritePassKey);
        KeyTaps.boom(activity, R.id.bmb3, 2);
        KeyTaps.enterPin(activity, "PinAuthenticationDialog", 1, 2, 3, 4);
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
        assertRefused(R.string.NFCWritePassKey);
        writeLogoPin();
        assertRefused(R.string.NFCWritePassKey);
        KeyTaps.boom(activity, R.id.bmb1, 3);
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
        // The info read fails with NFCreadError and never leaves its dialog open.
        assertRefused(R.string.NFCreadError);
        assertNull(dialog("GetInformationFullKeyDialog"));
    }

    @Test
    public void phoneIdUnder14IsRefusedAndUnder16PaddedWithSpaces() {
        SimulatedKey key = KeyTaps.pairedKey();
        // Thirteen characters: refused with NFCWritePassKey before anything is written or logged.
        setAndroidId("0123456789abc");
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
        assertEquals(activity.getString(R.string.NFCWritePassKey), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[24], key.read(0x60, 6));
        assertNull(new EventLogStore(activity).loadEvents());

        // Fourteen characters are accepted and padded with two spaces to the 16 bytes the record
        // holds.
        setAndroidId("0123456789abcd");
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
        assertArrayEquals(KeyTaps.record(0x01, "0123456789abcd  ".getBytes()), key.read(0x60, 6));
    }

    @Test
    public void tagsWithoutAPairedKeyGoNowhere() {
        // No key behind the tag: nothing is said or opened.
        KeyTaps.tap(controller, OTHER_ID);
        assertNull(ShadowToast.getLatestToast());
        assertNull(dialog("GetInformationFullKeyDialog"));

        // An unpaired key during an operation: told so, no pairing offered, and it is dropped,
        // so the logo's PIN that follows is a PIN write, not an erase.
        SimulatedKey key = KeyTaps.pairedKey();
        new SimulatedKey(OTHER_ID, KeyTaps.PAIRING_KEY);
        KeyTaps.boom(activity, R.id.bmb3, 2);
        KeyTaps.enterPin(activity, "PinAuthenticationDialog", 1, 2, 3, 4);
        KeyTaps.tap(controller, OTHER_ID);
        assertEquals(activity.getString(R.string.MsgNoEvikey), ShadowToast.getTextOfLatestToast());
        assertNull(dialog("GetInformationFullKeyDialog"));

        writeLogoPin();
        assertArrayEquals(KeyTaps.record(0x00, "5678".getBytes()), key.read(0x60, 3));
        assertLogged(EventEntry.EVENT_TYPE_PIN_WRITE);
    }

    @Test
    public void bareKeyInfoShowsDefaultsAndTheVersionOnlyWhenFlagged() {
        SimulatedKey key = KeyTaps.pairedKey();
        // A key with only the log header and version block set, so every other field shows its
        // default.
        key.write(0x49, new byte[] {0, 0, 3, 0});
        key.write(0x4A, new byte[] {0, 0, 0, 2});
        View info = readInfo();
        assertEquals("2.0", text(info, R.id.TV_version));
        assertEquals("0 s ", text(info, R.id.TV_time));
        assertEquals("PIN: KO - IEMI: KO", text(info, R.id.TV_PIN_IMEI));
        assertEquals(activity.getString(R.string.Level_1_radBut), text(info, R.id.TV_security));
        assertEquals(activity.getString(R.string.NoMsg) + ".", text(info, R.id.TV_evikey_message));
        assertEquals(activity.getColor(R.color.Space_Black), colour(info, R.id.LL_LED_1));

        // Dismissed before the second read, which opens its own dialog under the same tag.
        dialog("GetInformationFullKeyDialog").dismiss();
        // With this header value, the version field stays empty.
        key.write(0x49, new byte[] {0, 0, 2, 0});
        assertEquals("", text(readInfo(), R.id.TV_version));
    }

    // ---- helpers ----

    private View readInfo() {
        // Entry 3 of bmb1 arms the info read. The dialog's view is returned after the tap and is
        // null if no dialog opened.
        KeyTaps.boom(activity, R.id.bmb1, 3);
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
        return dialog("GetInformationFullKeyDialog").getView();
    }

    /** The logo tapped, 5 6 7 8 picked in its PIN dialog, then the key tapped. */
    private void writeLogoPin() {
        KeyTaps.click(activity, R.id.IV_logo);
        KeyTaps.enterPin(activity, "PinAuthenticationDialog", 5, 6, 7, 8);
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
    }

    private void setAndroidId(String id) {
        // Puts the phone id into the shadowed secure settings that the phone-id record is built
        // from.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private static int buttonColour(MainBisActivity screen) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows a reference down to the final colour, so data is the ARGB value
        // compared in the theme test.
        screen.getTheme().resolveAttribute(R.attr.colorPrimaryButton, value, true);
        return value.data;
    }

    private void assertLogged(int type) {
        List<EventEntry> events = new EventLogStore(activity).loadEvents();
        // Exactly one event, as each calling test makes one successful write.
        assertEquals(1, events.size());
        assertEquals(type, events.get(0).getType());
    }

    private void assertRefused(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        // A null log means no event since the test began, across every operation tried before.
        assertNull(new EventLogStore(activity).loadEvents());
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int colour(View root, int id) {
        // Fails with ClassCastException if the view's background is not a plain ColorDrawable.
        return ((ColorDrawable) root.findViewById(id).getBackground()).getColor();
    }
}
