package fmt.evikey;

import android.Manifest;

import fmt.NFC.SimulatedKey;
import fmt.evikey.activity.MainBisActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.PairingKey;
import unnamed.PairingKeyStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ActivityController<MainBisActivity> controller;
    private MainBisActivity activity;

    @Before
    public void start() {
        KeyTaps.setUp();
        controller = Robolectric.buildActivity(MainBisActivity.class).setup();
        activity = controller.get();
        KeyTaps.idle();
    }

    @Test
    public void unknownKeyIsPairedWithThePinPicked() {
        SimulatedKey key = new SimulatedKey(KeyTaps.KEY_ID, KeyTaps.PAIRING_KEY);
        key.write(0x46, "Car key".getBytes());
        KeyTaps.tap(controller, KeyTaps.KEY_ID);
        assertEquals(activity.getString(R.string.MsgNoEvikey), ShadowToast.getTextOfLatestToast());

        KeyTaps.enterPin(activity, "GetInformationFullKeyDialog", 1, 2, 3, 4);
        KeyTaps.tap(controller, KeyTaps.KEY_ID);

        assertEquals(activity.getString(R.string.success_saving_key), ShadowToast.getTextOfLatestToast());
        PairingKey stored = new PairingKeyStore(activity).findPairingKey(KeyTaps.KEY_ID);
        assertArrayEquals(KeyTaps.PAIRING_KEY, stored.getKey());
        assertTrue(stored.getName().startsWith("Car key"));
    }
}
