/*
 * Checks each settings screen: power sleep, PIN change, phone id slot, name, security level and
 * LED colours. A key is paired before each test, and every write follows the same path: fill the
 * screen, press BT_Validate, pick 1 2 3 4 in the PIN dialog, then tap the key held in the key
 * field. The expected record is built by record from that PIN and the payload. assertWritten reads
 * it back from 0x0060 in 4-byte blocks, together with the NFCWriteCompled toast and one logged
 * event. The error tests instead require seven zero blocks and an empty log.
 */
package fmt.evikey;

import android.app.Activity;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.RadioButton;

import com.github.ybq.android.spinkit.SpinKitView;
import com.shawnlin.numberpicker.NumberPicker;

import fmt.NFC.SimulatedKey;
import fmt.evikey.activity.ChangeAllPinActivity;
import fmt.evikey.activity.ChangeColorActivity;
import fmt.evikey.activity.ChangeIMEIActivity;
import fmt.evikey.activity.ChangeNameActivity;
import fmt.evikey.activity.ChangePowerSleepActivity;
import fmt.evikey.activity.ChangeSecurityActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.EventEntry;
import unnamed.EventLogStore;
import unnamed.PairingKeyStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * The PIN validateAndTap picks, as the ASCII digits that open every record body.
     */
    private static final byte[] PIN = {'1', '2', '3', '4'};

    /**
     * The simulated key that taps go to. Tests that replace it make validateAndTap and the
     * assertions follow the new key.
     */
    private SimulatedKey key;

    @Before
    public void start() {
        KeyTaps.setUp();
        key = KeyTaps.pairedKey();
    }

    // ---- what each settings screen does ----

    @Test
    public void sleepDelayIsWrittenInSeconds() {
        ActivityController<ChangePowerSleepActivity> c = open(ChangePowerSleepActivity.class);
        pick(c.get(), R.id.NP_Hours, 1);
        pick(c.get(), R.id.NP_Minutes, 2);
        pick(c.get(), R.id.NP_Secondes, 3);
        validateAndTap(c);
        // 1 h 2 min 3 s = 3600 + 120 + 3 = 3723 = 0x0E8B, written big-endian in four bytes after
        // the PIN.
        assertWritten(c.get(), EventEntry.WRITE_STANDBY, record(0x1A, 0, 0, 0x0E, 0x8B)); // 3723 s
    }

    @Test
    public void temporaryPinIsWrittenWithItsSleepTime() {
        ActivityController<ChangeAllPinActivity> c = open(ChangeAllPinActivity.class);
        Activity a = c.get();
        // The temporary PIN block needs both the four PIN digits and a sleep time.
        check(a, R.id.RB_temp);
        pick(a, R.id.NP_PIN_0_temp, 5);
        pick(a, R.id.NP_PIN_1_temp, 6);
        pick(a, R.id.NP_PIN_2_temp, 7);
        pick(a, R.id.NP_PIN_3_temp, 8);
        pick(a, R.id.NP_Days, 1);
        pick(a, R.id.NP_Hours, 2);
        pick(a, R.id.NP_Minutes, 3);
        pick(a, R.id.NP_Secondes, 4);
        validateAndTap(c);
        // 1 d 2 h 3 min 4 s = 93784 s = 0x00016E58
        assertWritten(a, EventEntry.WRITE_PIN_19,
                record(0x13, '5', '6', '7', '8', '8', '7', '6', '5', 0, 1, 0x6E, 0x58));
    }

    @Test
    public void phoneIdIsWrittenInTheChosenSlot() {
        ActivityController<ChangeIMEIActivity> c = open(ChangeIMEIActivity.class);
        check(c.get(), R.id.RB_loc_2);
        validateAndTap(c);
        // Slot 2 gives type 0x0C; the payload is each character of ANDROID_ID as one byte.
        assertWritten(c.get(), EventEntry.WRITE_IMEI, record(0x0C, KeyTaps.ANDROID_ID.chars().toArray()));
    }

    @Test
    public void nameIsWrittenAndTheStoredKeyRenamed() {
        ActivityController<ChangeNameActivity> c = open(ChangeNameActivity.class);
        ((TextInputEditText) c.get().findViewById(R.id.TET_name)).setText("Garage");
        validateAndTap(c);
        // The name is zero-padded to 12 bytes: six letters and six zeros.
        assertWritten(c.get(), EventEntry.WRITE_NAME,
                record(0x0E, 'G', 'a', 'r', 'a', 'g', 'e', 0, 0, 0, 0, 0, 0));
        // The stored pairing key takes the new name too.
        assertEquals("Garage", new PairingKeyStore(c.get()).findPairingKey(KeyTaps.KEY_ID).getName());
    }

    @Test
    public void securityLevelIsWritten() {
        ActivityController<ChangeSecurityActivity> c = open(ChangeSecurityActivity.class);
        check(c.get(), R.id.RB_lock_3);
        validateAndTap(c);
        // The third lock button writes 2 as the first payload byte.
        assertWritten(c.get(), EventEntry.WRITE_SECURITY, record(0x10, 2, 0, 0, 0));
    }

    @Test
    public void ledColoursPickedAreWritten() {
        ActivityController<ChangeColorActivity> c = open(ChangeColorActivity.class);
        Activity a = c.get();
        KeyTaps.click(a, R.id.IV_LED_1_green);
        KeyTaps.click(a, R.id.IV_LED_2_pink);
        // Each LED pick recolours its preview before anything is written.
        assertEquals(a.getResources().getColor(R.color.green_light), ((SpinKitView) a.findViewById(R.id.RPL_Led_1)).getColor());
        assertEquals(a.getResources().getColor(R.color.pink_light), ((SpinKitView) a.findViewById(R.id.RPL_Led_2)).getColor());
        validateAndTap(c);
        assertWritten(a, EventEntry.TYPE_COLOR_WRITE, record(0x02, 2, 5, 0, 0));
    }

    // ---- rules and error paths ----

    @Test
    public void emptyInputsAreRefused() {
        // No delay picked: refused at once, and no PIN dialog is opened.
        Activity sleep = open(ChangePowerSleepActivity.class).get();
        KeyTaps.click(sleep, R.id.BT_Validate);
        assertEquals(sleep.getString(R.string.change_power_sleep_not_empty), ShadowToast.getTextOfLatestToast());
        assertNull(sleep.getFragmentManager().findFragmentByTag("PinAuthenticationDialog"));

        Activity name = open(ChangeNameActivity.class).get();
        KeyTaps.click(name, R.id.BT_Validate);
        assertEquals(name.getString(R.string.dialog_dal_errorEmpty), ShadowToast.getTextOfLatestToast());
        assertNull(name.getFragmentManager().findFragmentByTag("PinAuthenticationDialog"));

        // A temporary PIN with no sleep time is refused with the same toast as the sleep screen
        // and writes nothing to the key.
        ActivityController<ChangeAllPinActivity> pin = open(ChangeAllPinActivity.class);
        check(pin.get(), R.id.RB_temp);
        validateAndTap(pin);
        assertEquals(pin.get().getString(R.string.change_power_sleep_not_empty), ShadowToast.getTextOfLatestToast());
        assertNothingWritten(pin.get());
    }

    @Test
    public void phoneIdScreenClosesWithoutAnId() {
        // With a null ANDROID_ID, the screen toasts NoIEMIfound and finishes as soon as it is
        // created.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        Activity a = open(ChangeIMEIActivity.class).get();
        assertEquals(a.getString(R.string.NoIEMIfound), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void unknownOrRefusingKeyGetsNothing() {
        ActivityController<ChangeSecurityActivity> c = open(ChangeSecurityActivity.class);
        // A key whose id was never stored: refused with MsgNoEvikey.
        key = new SimulatedKey(new byte[] {9, 9, 9, 9}, KeyTaps.PAIRING_KEY);
        validateAndTap(c);
        assertEquals(c.get().getString(R.string.MsgNoEvikey), ShadowToast.getTextOfLatestToast());
        assertNothingWritten(c.get());

        // The stored id with another pairing key; the comment below gives why the toast is
        // NFCWriteError.
        key = new SimulatedKey(KeyTaps.KEY_ID, new byte[] {4, 3, 2, 1});
        validateAndTap(c);
        // The tasks show NFCWritePassKey only for a null answer; a refused key answers {1}.
        assertEquals(c.get().getString(R.string.NFCWriteError), ShadowToast.getTextOfLatestToast());
        assertNothingWritten(c.get());
    }

    @Test
    public void keyLeavingBeforeTheWriteGetsNothing() {
        ActivityController<ChangePowerSleepActivity> c = open(ChangePowerSleepActivity.class);
        pick(c.get(), R.id.NP_Minutes, 2);
        // The key leaves after being found, so the write ends in NFCWritePassKey.
        KeyTaps.keyLeavesOnceFound();
        validateAndTap(c);
        assertEquals(c.get().getString(R.string.NFCWritePassKey), ShadowToast.getTextOfLatestToast());
        assertNothingWritten(c.get());
    }

    @Test
    public void storedKeyOfAnotherLengthWritesNothing() {
        // Each screen gets valid input first, so the refusal comes from the stored key rather than
        // an input check. The log is checked after each screen, so any one write fails the loop.
        key = KeyTaps.keyPairedUnderAShortKey();
        ActivityController<ChangePowerSleepActivity> sleep = open(ChangePowerSleepActivity.class);
        pick(sleep.get(), R.id.NP_Minutes, 2);
        ActivityController<ChangeNameActivity> name = open(ChangeNameActivity.class);
        ((TextInputEditText) name.get().findViewById(R.id.TET_name)).setText("Van");
        ActivityController<ChangeSecurityActivity> security = open(ChangeSecurityActivity.class);
        check(security.get(), R.id.RB_lock_2);
        ActivityController<ChangeAllPinActivity> pin = open(ChangeAllPinActivity.class);
        pick(pin.get(), R.id.NP_PIN_0_admin, 5);
        for (ActivityController<? extends Activity> c : Arrays.asList(sleep, name, security, pin,
                open(ChangeIMEIActivity.class), open(ChangeColorActivity.class))) {
            validateAndTap(c);
            assertEquals(c.get().getString(R.string.NFCWritePassKey), ShadowToast.getTextOfLatestToast());
            assertNothingWritten(c.get());
        }
    }

    @Test
    public void pinTypeShowsOnlyItsBlock() {
        Activity a = open(ChangeAllPinActivity.class).get();
        assertShown(a, R.id.LL_PIN_admin);
        check(a, R.id.RB_user);
        assertShown(a, R.id.LL_PIN_user);
        check(a, R.id.RB_temp);
        assertShown(a, R.id.LL_PIN_temp);
        check(a, R.id.RB_admin);
        assertShown(a, R.id.LL_PIN_admin);
    }

    @Test
    public void pinIsUsedForOneWriteOnly() {
        ActivityController<ChangeNameActivity> c = open(ChangeNameActivity.class);
        ((TextInputEditText) c.get().findViewById(R.id.TET_name)).setText("Van");
        validateAndTap(c);
        // The record area is cleared after the first write. A second tap with no new PIN must
        // leave it clear and log nothing more.
        key.write(0x0060, new byte[24]);
        KeyTaps.tap(c, KeyTaps.KEY_ID);
        assertArrayEquals(new byte[24], key.read(0x0060, 6));
        assertEquals(1, new EventLogStore(c.get()).loadEvents().size());
    }

    // ---- steps and checks ----

    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        // Every screen is idled once after setup, before a test touches it.
        KeyTaps.idle();
        return c;
    }

    private static void pick(Activity a, int pickerId, int value) {
        ((NumberPicker) a.findViewById(pickerId)).setValue(value);
    }

    private static void check(Activity a, int radioId) {
        ((RadioButton) a.findViewById(radioId)).setChecked(true);
        // idle follows each check, before visibility or values are read.
        KeyTaps.idle();
    }

    /** Validate, pick 1 2 3 4 in the PIN dialog, then tap the key. */
    private void validateAndTap(ActivityController<? extends Activity> c) {
        KeyTaps.click(c.get(), R.id.BT_Validate);
        KeyTaps.enterPin(c.get(), "PinAuthenticationDialog", 1, 2, 3, 4);
        // Taps key.getId(), so a test that replaced key taps the new one.
        KeyTaps.tap(c, key.getId());
    }

    /** A record of the PIN picked and the payload. */
    private static byte[] record(int type, int... payload) {
        // The body is the four PIN bytes, then each payload int cut to its low byte. Every record
        // compared here comes back eight bytes longer than its body: the 16-byte temporary PIN
        // body fills six blocks.
        ByteBuffer body = ByteBuffer.allocate(4 + payload.length).put(PIN);
        for (int p : payload) body.put((byte) p);
        return KeyTaps.record(type, body.array());
    }

    private void assertWritten(Activity a, int eventType, byte[] record) {
        // Reads exactly as many 4-byte blocks as the record has, so bytes after it are not
        // checked.
        assertArrayEquals(record, key.read(0x0060, record.length / 4));
        assertEquals(a.getString(R.string.NFCWriteCompled), ShadowToast.getTextOfLatestToast());
        List<EventEntry> events = new EventLogStore(a).loadEvents();
        assertEquals(1, events.size());
        assertEquals(eventType, events.get(0).getType());
    }

    private void assertNothingWritten(Activity a) {
        // Seven blocks, 28 bytes, cover the longest record here, 24 bytes, plus one more block.
        assertArrayEquals(new byte[28], key.read(0x0060, 7));
        assertNull(new EventLogStore(a).loadEvents());
    }

    private static void assertShown(Activity a, int layoutId) {
        // Exactly one of the three PIN blocks is visible at a time.
        for (int id : new int[] {R.id.LL_PIN_admin, R.id.LL_PIN_user, R.id.LL_PIN_temp}) {
            assertEquals(id == layoutId ? View.VISIBLE : View.GONE, a.findViewById(id).getVisibility());
        }
    }
}
