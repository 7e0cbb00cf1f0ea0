/*
 * Lets the user pick one of eight colors for each of the device's two LEDs and then write both
 * choices to a tapped NFC tag. Each tap on a color swatch updates a spinner preview and stores a
 * one-byte color code. The Validate button opens a PIN dialog that receives this activity as its
 * callbacks. That dialog reports progress back through onStateChanged and setPendingBytes. When a
 * tag arrives while the state is PIN, onNewIntent checks the tag against the pairing key store,
 * consumes the PIN and starts WriteColorTask with both codes. Foreground NFC dispatch is turned on
 * in onResume and off in onPause, so tags reach onNewIntent only while the screen is in front.
 */
package fmt.evikey.activity;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.ybq.android.spinkit.SpinKitView;

import fmt.NFC.CardTransport;
import fmt.NFC.DataDevice;
import fmt.evikey.R;

import unnamed.AuthState;
import unnamed.FragmentUtils;
import unnamed.MessageToaster;
import unnamed.LocationConnector;
import unnamed.PairingKey;
import unnamed.PairingKeyStore;
import unnamed.PinDialogFragment;
import unnamed.ProgressDialogFragment;
import unnamed.SpinnerDrawable;
import unnamed.ThemeManager;
import unnamed.WriteColorTask;

/**
 * User interface to change the colors of the two LEDs on the device.
 */
public class ChangeColorActivity extends AppCompatActivity implements ActivityCallbacks,
        LocationConnector.ConnectionListener {
    private String TAG = ChangeColorActivity.class.getSimpleName();
    /**
     * Set to this in onCreate before initInteraction runs; pinClickListener casts it to
     * ActivityCallbacks when it opens the dialog.
     */
    private AppCompatActivity hostActivity;

    private SpinKitView ledProgress1;
    private SpinKitView ledProgress2;
    private ImageView ledRed1;
    private ImageView ledGreen1;
    private ImageView ledBlue1;
    private ImageView ledCyan1;
    private ImageView ledYellow1;
    private ImageView ledPink1;
    private ImageView ledWhite1;
    private ImageView ledBlack1;
    private ImageView ledRed2;
    private ImageView ledGreen2;
    private ImageView ledBlue2;
    private ImageView ledCyan2;
    private ImageView ledYellow2;
    private ImageView ledPink2;
    private ImageView ledWhite2;
    private ImageView ledBlack2;
    private Button validateButton;
    /**
     * Color codes passed to WriteColorTask: 1 red, 2 green, 3 blue, 4 yellow, 5 pink, 6 cyan, 7
     * white, 8 black.
     */
    private byte selectedColor1;
    private byte selectedColor2;

    /**
     * Set through setPendingBytes, cleared when the state returns to NONE, and handed out once by
     * takePendingPin.
     */
    private byte[] pendingPin;
    /**
     * Null until the first tag intent arrives; after that it is the Application object cast to
     * DataDevice, holding the latest tag.
     */
    private DataDevice dataDevice;
    /**
     * Replaced only by non-null fixes, so it keeps the last known location.
     */
    private Location lastLocation;
    private NfcAdapter nfcAdapter;
    private LocationConnector locationConnector;
    private PairingKeyStore evikeyChecker;
    private ProgressDialogFragment progressDialog;

    /**
     * Must run after setContentView, otherwise findViewById finds nothing; initInteraction relies
     * on these fields being set.
     */
    private void initViews() {
        ledProgress1 = findViewById(R.id.RPL_Led_1);
        ledProgress2 = findViewById(R.id.RPL_Led_2);
        validateButton = findViewById(R.id.BT_Validate);

        ledRed1 = findViewById(R.id.IV_LED_1_red);
        ledGreen1 = findViewById(R.id.IV_LED_1_green);
        ledBlue1 = findViewById(R.id.IV_LED_1_blue);
        ledCyan1 = findViewById(R.id.IV_LED_1_cyan);
        ledYellow1 = findViewById(R.id.IV_LED_1_yellow);
        ledPink1 = findViewById(R.id.IV_LED_1_pink);
        ledWhite1 = findViewById(R.id.IV_LED_1_white);
        ledBlack1 = findViewById(R.id.IV_LED_1_black);

        ledRed2 = findViewById(R.id.IV_LED_2_red);
        ledGreen2 = findViewById(R.id.IV_LED_2_green);
        ledBlue2 = findViewById(R.id.IV_LED_2_blue);
        ledCyan2 = findViewById(R.id.IV_LED_2_cyan);
        ledYellow2 = findViewById(R.id.IV_LED_2_yellow);
        ledPink2 = findViewById(R.id.IV_LED_2_pink);
        ledWhite2 = findViewById(R.id.IV_LED_2_white);
        ledBlack2 = findViewById(R.id.IV_LED_2_black);

        // Both codes start at 1 (red), matching initInteraction, which leaves only the red
        // swatches opaque.
        selectedColor1 = 1;
        selectedColor2 = 1;
    }

    /**
     * One listener serves all eight LED 1 swatches and tells them apart by comparing view ids, so
     * each swatch needs its own distinct id.
     */
    private View.OnClickListener colorClickListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onColor1ClickListener");
            // The spinner is made visible first, so a preview hidden by an earlier black choice
            // comes back when another color is picked.
            ledProgress1.setVisibility(View.VISIBLE);

            // Every swatch is made transparent and then only the tapped one is made opaque,
            // leaving a single one shown as selected.
            ledGreen1.setAlpha(0.0f);
            ledBlue1.setAlpha(0.0f);
            ledCyan1.setAlpha(0.0f);
            ledYellow1.setAlpha(0.0f);
            ledWhite1.setAlpha(0.0f);
            ledPink1.setAlpha(0.0f);
            ledRed1.setAlpha(0.0f);
            ledBlack1.setAlpha(0.0f);
            v.setAlpha(1.0f);

            // The codes don't follow the on-screen order: tapping cyan sets 6 and yellow sets 4.
            if (v.getId() == ledRed1.getId()) {
                selectedColor1 = 1;
                ledProgress1.setColor(getResources().getColor(R.color.Lava_red));
            } else if (v.getId() == ledGreen1.getId()) {
                selectedColor1 = 2;
                ledProgress1.setColor(getResources().getColor(R.color.green_light));
            } else if (v.getId() == ledBlue1.getId()) {
                selectedColor1 = 3;
                ledProgress1.setColor(getResources().getColor(R.color.Ocean_blue));
            } else if (v.getId() == ledCyan1.getId()) {
                selectedColor1 = 6;
                ledProgress1.setColor(getResources().getColor(R.color.swipe_sky_blue));
            } else if (v.getId() == ledYellow1.getId()) {
                selectedColor1 = 4;
                ledProgress1.setColor(getResources().getColor(R.color.Yellow));
            } else if (v.getId() == ledWhite1.getId()) {
                selectedColor1 = 7;
                ledProgress1.setColor(getResources().getColor(R.color.Snow_white));
            } else if (v.getId() == ledPink1.getId()) {
                selectedColor1 = 5;
                ledProgress1.setColor(getResources().getColor(R.color.pink_light));
            }

            // Black is handled in a separate check: it sets code 8 and hides the spinner instead
            // of recoloring it.
            if (v.getId() == ledBlack1.getId()) {
                selectedColor1 = 8;
                ledProgress1.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Works the same way as colorClickListener1, but for the LED 2 swatches, selectedColor2 and
     * ledProgress2.
     */
    private View.OnClickListener colorClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onColor2ClickListener");
            ledProgress2.setVisibility(View.VISIBLE);

            ledRed2.setAlpha(0.0f);
            ledGreen2.setAlpha(0.0f);
            ledBlue2.setAlpha(0.0f);
            ledCyan2.setAlpha(0.0f);
            ledYellow2.setAlpha(0.0f);
            ledWhite2.setAlpha(0.0f);
            ledPink2.setAlpha(0.0f);
            ledBlack2.setAlpha(0.0f);
            v.setAlpha(1.0f);

            if (v.getId() == ledRed2.getId()) {
                selectedColor2 = 1;
                ledProgress2.setColor(getResources().getColor(R.color.Lava_red));
            } else if (v.getId() == ledGreen2.getId()) {
                selectedColor2 = 2;
                ledProgress2.setColor(getResources().getColor(R.color.green_light));
            } else if (v.getId() == ledBlue2.getId()) {
                selectedColor2 = 3;
                ledProgress2.setColor(getResources().getColor(R.color.Ocean_blue));
            } else if (v.getId() == ledCyan2.getId()) {
                selectedColor2 = 6;
                ledProgress2.setColor(getResources().getColor(R.color.swipe_sky_blue));
            } else if (v.getId() == ledYellow2.getId()) {
                selectedColor2 = 4;
                ledProgress2.setColor(getResources().getColor(R.color.Yellow));
            } else if (v.getId() == ledWhite2.getId()) {
                selectedColor2 = 7;
                ledProgress2.setColor(getResources().getColor(R.color.Snow_white));
            } else if (v.getId() == ledPink2.getId()) {
                selectedColor2 = 5;
                ledProgress2.setColor(getResources().getColor(R.color.pink_light));
            }

            if (v.getId() == ledBlack2.getId()) {
                selectedColor2 = 8;
                ledProgress2.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Creates the location connector, NFC adapter and pairing key store, starts both spinners in
     * red, attaches the listeners, and hides every swatch except red so the screen matches the
     * default code 1.
     */
    private void initInteraction() {
        Log.d(TAG, "initInteraction");
        locationConnector = new LocationConnector(this, this);
        // This returns null on a device without NFC, which is why onPause and onResume check the
        // adapter before using it.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        evikeyChecker = new PairingKeyStore(this);

        SpinnerDrawable progress1 = new SpinnerDrawable();
        progress1.setColor(getResources().getColor(R.color.Lava_red));
        ledProgress1.setIndeterminateDrawable(progress1);

        SpinnerDrawable progress2 = new SpinnerDrawable();
        progress2.setColor(getResources().getColor(R.color.Lava_red));
        ledProgress2.setIndeterminateDrawable(progress2);

        ledProgress1.setVisibility(View.VISIBLE);
        ledProgress2.setVisibility(View.VISIBLE);

        validateButton.setOnClickListener(pinClickListener);
        ledRed1.setOnClickListener(colorClickListener1);
        ledGreen1.setOnClickListener(colorClickListener1);
        ledBlue1.setOnClickListener(colorClickListener1);
        ledCyan1.setOnClickListener(colorClickListener1);
        ledYellow1.setOnClickListener(colorClickListener1);
        ledPink1.setOnClickListener(colorClickListener1);
        ledWhite1.setOnClickListener(colorClickListener1);
        ledBlack1.setOnClickListener(colorClickListener1);

        ledRed2.setOnClickListener(colorClickListener2);
        ledGreen2.setOnClickListener(colorClickListener2);
        ledBlue2.setOnClickListener(colorClickListener2);
        ledCyan2.setOnClickListener(colorClickListener2);
        ledYellow2.setOnClickListener(colorClickListener2);
        ledPink2.setOnClickListener(colorClickListener2);
        ledWhite2.setOnClickListener(colorClickListener2);
        ledBlack2.setOnClickListener(colorClickListener2);

        // The red swatches are left out here, so they stay opaque as the first selection.
        ledGreen1.setAlpha(0.0f);
        ledBlue1.setAlpha(0.0f);
        ledCyan1.setAlpha(0.0f);
        ledYellow1.setAlpha(0.0f);
        ledWhite1.setAlpha(0.0f);
        ledPink1.setAlpha(0.0f);
        ledBlack1.setAlpha(0.0f);

        ledGreen2.setAlpha(0.0f);
        ledBlue2.setAlpha(0.0f);
        ledCyan2.setAlpha(0.0f);
        ledYellow2.setAlpha(0.0f);
        ledWhite2.setAlpha(0.0f);
        ledPink2.setAlpha(0.0f);
        ledBlack2.setAlpha(0.0f);
    }

    /**
     * Validate writes nothing itself. The write happens only when a tag is tapped after the dialog
     * has moved the state to PIN.
     */
    private View.OnClickListener pinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new PinDialogFragment();
            PinDialogFragment.newInstance((ActivityCallbacks) hostActivity).show(getFragmentManager(), "PinAuthenticationDialog");
        }
    };

    @Override
    public AppCompatActivity getActivity() {
        return hostActivity;
    }

    @Override
    public DataDevice getDataDevice() {
        return dataDevice;
    }

    /**
     * The current authentication step, set by onStateChanged and by onNewIntent; it decides what a
     * tapped tag does.
     */
    private AuthState.AuthStep status = AuthState.AuthStep.NONE;

    @Override
    public void onStateChanged(AuthState.AuthStep state) {
        // Going back to NONE also drops any pending PIN, so a later tag cannot use it.
        status = state;
        if (state == AuthState.AuthStep.NONE) {
            setPendingBytes(null);
        }
    }

    @Override
    public void showProgressDialog(boolean cancelOnTouchOutside, DialogInterface.OnCancelListener cancelListener, String title, String message, String busyMessage, int max) {
        // Each call replaces the stored fragment; dismissProgressDialog and updateProgress always
        // act on the most recent one.
        this.progressDialog = ProgressDialogFragment.newInstance(this, cancelOnTouchOutside, cancelListener, title,
                message,
                busyMessage,
                max);
        this.progressDialog.show(getFragmentManager(), "displayProgressDialog");
    }

    @Override
    public void dismissProgressDialog() {
        Log.d(this.getClass().getSimpleName(), "destroyProgressDialog()");
        // Returns if no dialog was ever created or if it is no longer showing, so callers such as
        // the error path in onNewIntent can call this without checking first.
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.getDialog() == null || !progressDialog.getDialog().isShowing()) {
            return;
        }
        progressDialog.dismiss();
    }

    @Override
    public void setPendingBytes(byte[] bytes) {
        pendingPin = bytes;
    }

    @Override
    public void setLocation(Location loc) {
        if (loc != null) {
            lastLocation = loc;
        }
    }

    @Override
    public void updateProgress(int progressValue) {
        progressDialog.setProgress(progressValue, true);
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }

    /**
     * Returns the pending PIN and clears the field, so each PIN is handed out once; a second call
     * returns null.
     */
    public byte[] takePendingPin() {
        byte[] pin = pendingPin;
        pendingPin = null;
        return pin;
    }

    public void connectLocation() {
        locationConnector.connect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView, and hostActivity is set before initViews and
        // initInteraction use it.
        FragmentUtils.attachActivity(this);
        ThemeManager.getInstance().applyTheme(this);
        setContentView(R.layout.activity_change_color_led);

        hostActivity = this;
        initViews();
        initInteraction();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Tag intents arrive here rather than in a new instance because of the single-top pending
        // intent registered in onResume.
        super.onNewIntent(intent);

        // Tags are ignored while the state is WAITING.
        if (status == AuthState.AuthStep.WAITING) {
            return;
        }

        try {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) return; // Only handle tag intents

            // oldId is used only for logging; it stays empty when no earlier tag exists.
            String oldId = "";
            if (dataDevice != null) {
                oldId = PairingKey.toHex(dataDevice.getTag().getId());
            }
            Log.d(this.getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + oldId);
            // The Application object serves as the DataDevice, and the tag stored there is what
            // getDataDevice exposes to other code.
            dataDevice = ((DataDevice) getApplication());
            dataDevice.setTag(tag);

            // init
            CardTransport transport = CardTransport.open(dataDevice.getTag(), dataDevice);
            // If the transport does not connect, this returns without changing status, so the user
            // can tap again.
            if (!DataDevice.isConnected(dataDevice, transport)) {
                return;
            }

            Log.d(this.getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + oldId);
            // A tag with no stored key is rejected unless the state is PAIRING_KEY; rejection
            // shows a warning, closes the dialog and resets the state to NONE.
            if (!evikeyChecker.hasKey(tag.getId()) && status != AuthState.AuthStep.PAIRING_KEY) {
                    MessageToaster.warning(this, getResources().getString(R.string.MsgNoEvikey), Toast.LENGTH_SHORT).show();
                    this.dismissProgressDialog();
                    status = AuthState.AuthStep.NONE;
                return;
            }
            Log.d(this.getClass().getSimpleName(), "newIntent status:  " + status);

            // Only the PIN state acts on a tag; NONE and every other state do nothing.
            switch (status) {
                case NONE:
                    break;
                case PIN:
                    connectLocation();
                    dismissProgressDialog();

                    // The PIN is consumed here and sent to the task along with both color codes.
                    WriteColorTask writeColorTask = new WriteColorTask(this, dataDevice, takePendingPin(), selectedColor1, selectedColor2);
                    writeColorTask.execute();
                    break;
                default:
                    break;

            }
        } catch (Exception e) {
            MessageToaster.error(this, getResources().getString(R.string.remote_error_parsing), Toast.LENGTH_SHORT).show();
            this.dismissProgressDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        Log.d(this.getClass().getSimpleName(), "onResume");
        super.onResume();
        // The pending intent targets this activity with SINGLE_TOP so tags are delivered to
        // onNewIntent. The filter lists only ACTION_TAG_DISCOVERED, with no tech lists.
        Intent i = new Intent(this, ChangeColorActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
        IntentFilter[] filters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pi, filters, null);
        }
    }
}
