/*
 * Test helpers that act out user and Android events for screen tests. setUp must run first: it
 * turns on NFC, makes AsyncTasks run on the calling thread, clears simulated keys and sets the
 * device id. pairedKey and keyPairedUnderAShortKey prepare the PairingKeyStore entry that the
 * tasks look up by tag id. tap, click, boom and enterPin then drive the screen and idle the main
 * looper, so each step's posted work is done before the test checks anything.
 */
package fmt.evikey;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.nightonke.boommenu.BoomMenuButton;
import com.shawnlin.numberpicker.NumberPicker;

import fmt.NFC.SimulatedKey;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.PairingKey;
import unnamed.PairingKeyStore;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests do as a user and as Android: tap a key (a Tag in an Intent to onNewIntent),
 * pick a PIN in the PIN dialog, tap a boom menu entry. Tasks run on the calling thread, and the
 * main looper is idled after each step.
 */
public final class KeyTaps {

    /**
     * Used both as the tag id and as the PairingKeyStore key, so tasks started by a tap find the
     * stored entry.
     */
    public static final byte[] KEY_ID = {0x04, 0x11, 0x22, 0x33};
    public static final byte[] PAIRING_KEY = {1, 2, 3, 4};
    public static final String ANDROID_ID = "0123456789abcdef";

    private KeyTaps() {
    }

    /** A phone with NFC: runs tasks on the calling thread, clears the simulated keys, sets its id. */
    public static void setUp() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Each task's background part runs at once on the thread that starts it. Its posted
        // results run when the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SimulatedKey.clearAll();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /** A simulated key with KEY_ID and PAIRING_KEY that this phone has paired. */
    public static SimulatedKey pairedKey() {
        // Stored under KEY_ID, so a task's lookup by the tapped tag's id finds PAIRING_KEY.
        new PairingKeyStore(RuntimeEnvironment.getApplication())
                .insertKey(new PairingKey(KEY_ID, PAIRING_KEY, 0, 0, "Car"));
        return new SimulatedKey(KEY_ID, PAIRING_KEY);
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The key with this id tapped on the phone while the screen is in front. As on a phone, the
     * screen gets the tag only when its foreground dispatch takes it (no filters take every tag).
     */
    public static void tap(ActivityController<? extends Activity> controller, byte[] id) {
        // A mock tag with this id and no tech lists.
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        IntentFilter[] filters = shadowOf(NfcAdapter.getDefaultAdapter(controller.get())).getFilters();
        // Null filters mean foreground dispatch takes every tag. Otherwise the intent is delivered
        // only if a filter matches ACTION_TAG_DISCOVERED, and a tag that nothing takes is dropped
        // without an error.
        if (filters == null || Arrays.stream(filters).anyMatch(f -> f.matchAction(intent.getAction()))) {
            controller.newIntent(intent);
        }
        idle();
    }

    /** The key leaves the field after the screen found it, before its task talks to it. */
    public static void keyLeavesOnceFound() {
        // Replaces the executor set in setUp. Every task started afterwards clears the simulated
        // keys just before running, so its transmits find no key.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            SimulatedKey.clearAll();
            task.run();
        });
    }

    /** A key that the all-zero key opens, paired here under a stored key 2 bytes long. */
    public static SimulatedKey keyPairedUnderAShortKey() {
        PairingKeyStore store = new PairingKeyStore(RuntimeEnvironment.getApplication());
        // Deleted first, so the short key replaces any entry pairedKey stored.
        store.deleteKey(KEY_ID);
        // A stored key of 2 bytes fails the tasks' 4-byte length check, so they cancel before any
        // transmit.
        store.insertKey(new PairingKey(KEY_ID, new byte[] {1, 2}, 0, 0, "Car"));
        return new SimulatedKey(KEY_ID, new byte[4]);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Opens the boom menu and taps its entry at this index. */
    public static void boom(Activity activity, int menuId, int index) {
        BoomMenuButton menu = activity.findViewById(menuId);
        menu.performClick();
        idle();
        // The boom buttons are taken after the menu opened and the looper was idled.
        menu.getBoomButtons().get(index).performClick();
        idle();
    }

    /** Picks the digits in the shown PIN dialog (add-key or PIN dialog) and validates it. */
    public static void enterPin(Activity activity, String tag, int... digits) {
        // Idled first, so a dialog shown by the previous step is attached and findFragmentByTag
        // finds it.
        idle();
        View view = ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getView();
        // Exactly four pickers are set. digits must hold at least four values, and extra ones are
        // ignored.
        int[] pickers = {R.id.NP_PIN_0, R.id.NP_PIN_1, R.id.NP_PIN_2, R.id.NP_PIN_3};
        for (int i = 0; i < 4; i++) {
            ((NumberPicker) view.findViewById(pickers[i])).setValue(digits[i]);
        }
        view.findViewById(R.id.BT_Validate).performClick();
        idle();
    }

    /** A record as the tasks write it: header (length, 1, 0, type), body, trailer. */
    public static byte[] record(int type, byte[] body) {
        // For a 4-byte body the result is 12 bytes: 8, 1, 0, type, the body, then the four trailer
        // bytes. This is the layout the write tasks fill in their blocks.
        ByteBuffer record = ByteBuffer.allocate(body.length + 8);
        record.put(new byte[] {(byte) (body.length + 4), 1, 0, (byte) type}).put(body);
        return record.put(new byte[] {0x55, 0x33, 0x11, 0x22}).array();
    }
}
