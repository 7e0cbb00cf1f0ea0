/*
 * Lets the user choose a new four-character PIN for one of three PIN kinds (admin, user or
 * temporary) and writes it to an NFC device when a tag is presented. onCreate binds the views and
 * seeds all twelve digit pickers with random values, and the radio group shows only the matching
 * picker row. Pressing validate opens a PIN authentication dialog, which reports progress back
 * through onStateChanged and setPendingBytes. While the activity is resumed, foreground dispatch
 * delivers tags to onNewIntent. There the tag is checked against the pairing key store, and in the
 * PIN state connect() is called and submitPinChange runs, consuming pendingBytes once.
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.shawnlin.numberpicker.NumberPicker;

import fmt.NFC.CardTransport;
import fmt.NFC.DataDevice;
import fmt.evikey.R;

import unnamed.AuthState;
import unnamed.FragmentUtils;
import unnamed.MessageToaster;
import unnamed.LocationConnector;
import unnamed.PairingKey;
import unnamed.PairingKeyStore;
import unnamed.PinChoices;
import unnamed.PinDialogFragment;
import unnamed.ProgressDialogFragment;
import unnamed.ThemeManager;
import unnamed.WritePinTask;

public class ChangeAllPinActivity extends AppCompatActivity
    implements ActivityCallbacks, LocationConnector.ConnectionListener {

    /**
     * Taken from the Application object in onNewIntent, so it stays null until the first tag
     * arrives.
     */
    private DataDevice dataDevice;

    private ProgressDialogFragment progressDialog;
    /**
     * Only ever replaced with a non-null value (see setLocation), so it keeps the last known fix.
     */
    private Location location;

    private LocationConnector connector;
    private PairingKeyStore tagRegistry;
    /**
     * Drives onNewIntent. WAITING makes it ignore tags, and only PIN leads to a write.
     */
    private AuthState.AuthStep pinState;
    private NfcAdapter nfcAdapter;

    /**
     * Filled through setPendingBytes and handed out once by takePendingBytes.
     */
    private byte[] pendingBytes;

    @Override
    public AppCompatActivity getActivity() {
        // Returns the self reference assigned in onCreate, so it is null before onCreate runs.
        return activity;
    }

    @Override
    public DataDevice getDataDevice() {
        return dataDevice;
    }

    private AppCompatActivity activity;
    private Button validateButton;
    private RadioGroup pinTypeGroup;
    private RadioButton adminRadio;
    private RadioButton userRadio;
    private RadioButton tempRadio;

    //-----------------temp Pin----------------
    private NumberPicker tempPinPicker0;
    private NumberPicker tempPinPicker1;
    private NumberPicker tempPinPicker2;
    private NumberPicker tempPinPicker3;

    //-----------------user Pin----------------
    private NumberPicker userPinPicker0;
    private NumberPicker userPinPicker1;
    private NumberPicker userPinPicker2;
    private NumberPicker userPinPicker3;

    //-----------------admin Pin----------------
    private NumberPicker adminPinPicker0;
    private NumberPicker adminPinPicker1;
    private NumberPicker adminPinPicker2;
    private NumberPicker adminPinPicker3;

    //-----------------Temp Pin Sleep Time----------------
    // --------------seconds Min-Hours-Days----------------
    private NumberPicker secondsPicker;
    private NumberPicker minutesPicker;
    private NumberPicker hoursPicker;
    private NumberPicker daysPicker;

    private LinearLayout tempPinLayout;
    private LinearLayout userPinLayout;
    private LinearLayout adminPinLayout;

    /**
     * The admin and temp branches fall through to the shared last line, which hides the user row.
     * The user branch returns early because it has just made that row visible. Any other id
     * returns without changing visibility.
     */
    private RadioGroup.OnCheckedChangeListener pinTypeListener =
        new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (adminRadio.getId() == checkedId) {

                    adminPinLayout.setVisibility(View.VISIBLE);
                    tempPinLayout.setVisibility(View.GONE);
                } else if (userRadio.getId() == checkedId) {
                    adminPinLayout.setVisibility(View.GONE);
                    tempPinLayout.setVisibility(View.GONE);
                    userPinLayout.setVisibility(View.VISIBLE);
                    return;
                } else if (tempRadio.getId() == checkedId) {
                    adminPinLayout.setVisibility(View.GONE);
                    tempPinLayout.setVisibility(View.VISIBLE);
                } else {
                    return;
                }
                userPinLayout.setVisibility(View.GONE);
            }
        };
    /**
     * Opens the PIN authentication dialog, passing this activity as its callbacks.
     */
    private View.OnClickListener validateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This instance is discarded; the dialog that is shown comes from newInstance.
            new PinDialogFragment();
            PinDialogFragment dialog = PinDialogFragment.newInstance((ActivityCallbacks) activity);
            dialog.show(getFragmentManager(), "PinAuthenticationDialog");
        }
    };

    public ChangeAllPinActivity() {
        // Starting in NONE means tags are ignored until the dialog moves the state on.
        pinState = AuthState.AuthStep.NONE;
    }

    /**
     * Must run after setContentView, or every lookup returns null.
     */
    private void bindViews() {
        validateButton = findViewById(R.id.BT_Validate);

        pinTypeGroup = findViewById(R.id.RG_PIN);

        adminRadio = findViewById(R.id.RB_admin);
        userRadio = findViewById(R.id.RB_user);
        tempRadio = findViewById(R.id.RB_temp);

        tempPinLayout = findViewById(R.id.LL_PIN_temp);
        userPinLayout = findViewById(R.id.LL_PIN_user);
        adminPinLayout = findViewById(R.id.LL_PIN_admin);

        tempPinPicker0 = findViewById(R.id.NP_PIN_0_temp);
        tempPinPicker1 = findViewById(R.id.NP_PIN_1_temp);
        tempPinPicker2 = findViewById(R.id.NP_PIN_2_temp);
        tempPinPicker3 = findViewById(R.id.NP_PIN_3_temp);

        userPinPicker0 = findViewById(R.id.NP_PIN_0_user);
        userPinPicker1 = findViewById(R.id.NP_PIN_1_user);
        userPinPicker2 = findViewById(R.id.NP_PIN_2_user);
        userPinPicker3 = findViewById(R.id.NP_PIN_3_user);

        adminPinPicker0 = findViewById(R.id.NP_PIN_0_admin);
        adminPinPicker1 = findViewById(R.id.NP_PIN_1_admin);
        adminPinPicker2 = findViewById(R.id.NP_PIN_2_admin);
        adminPinPicker3 = findViewById(R.id.NP_PIN_3_admin);

        secondsPicker = findViewById(R.id.NP_Secondes);
        minutesPicker = findViewById(R.id.NP_Minutes);
        hoursPicker = findViewById(R.id.NP_Hours);
        daysPicker = findViewById(R.id.NP_Days);
    }

    /**
     * Depends on bindViews having filled the picker fields.
     */
    private void initialize() {
        connector = new LocationConnector(this, this);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        tagRegistry = new PairingKeyStore(this);

        tempPinPicker0.setDisplayedValues(PinChoices.LABELS);
        tempPinPicker1.setDisplayedValues(PinChoices.LABELS);
        tempPinPicker2.setDisplayedValues(PinChoices.LABELS);
        tempPinPicker3.setDisplayedValues(PinChoices.LABELS);

        userPinPicker0.setDisplayedValues(PinChoices.LABELS);
        userPinPicker1.setDisplayedValues(PinChoices.LABELS);
        userPinPicker2.setDisplayedValues(PinChoices.LABELS);
        userPinPicker3.setDisplayedValues(PinChoices.LABELS);

        adminPinPicker0.setDisplayedValues(PinChoices.LABELS);
        adminPinPicker1.setDisplayedValues(PinChoices.LABELS);
        adminPinPicker2.setDisplayedValues(PinChoices.LABELS);
        adminPinPicker3.setDisplayedValues(PinChoices.LABELS);

        // Twelve values are drawn in one call: indices 0–3 seed the temp row, 4–7 the user row and
        // 8–11 the admin row.
        int pinValues[] = PinChoices.randomValues(12);

        tempPinPicker0.setValue(pinValues[0]);
        tempPinPicker1.setValue(pinValues[1]);
        tempPinPicker2.setValue(pinValues[2]);
        tempPinPicker3.setValue(pinValues[3]);

        userPinPicker0.setValue(pinValues[4]);
        userPinPicker1.setValue(pinValues[5]);
        userPinPicker2.setValue(pinValues[6]);
        userPinPicker3.setValue(pinValues[7]);

        adminPinPicker0.setValue(pinValues[8]);
        adminPinPicker1.setValue(pinValues[9]);
        adminPinPicker2.setValue(pinValues[10]);
        adminPinPicker3.setValue(pinValues[11]);
        pinTypeGroup.setOnCheckedChangeListener(pinTypeListener);
        validateButton.setOnClickListener(validateClickListener);

    }

    /**
     * Writes the chosen PIN with a type code of 4 for admin, 11 for user or 19 for temporary. The
     * temporary write also carries the sleep time in seconds. takePendingBytes clears the field,
     * so the next call before setPendingBytes passes null.
     */
    private void submitPinChange() {
        dismissProgressDialog();
        WritePinTask task;
        if (adminRadio.isChecked()) {
            byte[] p = getAdminPin();
            task = new WritePinTask(this, takePendingBytes(), (byte) 4, p);
        } else if (userRadio.isChecked()) {
            byte[] p = getUserPin();
            task = new WritePinTask(this, takePendingBytes(), (byte) 11, p);
        } else if (tempRadio.isChecked()) {
            // A temporary PIN needs a non-zero sleep time
            if ((daysPicker.getValue() == 0) && (hoursPicker.getValue() == 0) && (minutesPicker.getValue() == 0) && (secondsPicker.getValue() == 0)) {
                // With an all-zero sleep time, no task is built and pendingBytes is left in place.
                MessageToaster.info(activity, activity.getResources().getString(R.string.change_power_sleep_not_empty), Toast.LENGTH_SHORT).show();
            } else {
                byte[] p = getTempPin();
                task = new WritePinTask(this, takePendingBytes(), (byte) 19, p, getSleepSeconds());
                task.execute();
            }
            // This return is required: on the toast path task is never assigned, so falling
            // through to the shared execute would not compile.
            return;
        } else {
            return;
        }
        task.execute();
    }

    /**
     * Each digit is built from the first character of the picker value's decimal string, stored as
     * its ASCII code. A value of 7 gives '7' (0x37); a value of 12 would give only '1'. getTempPin
     * and getUserPin use the same scheme.
     */
    public byte[] getAdminPin() {
        byte[] pin = new byte[4];

        pin[0] = (byte) String.valueOf(adminPinPicker0.getValue()).charAt(0);
        pin[1] = (byte) String.valueOf(adminPinPicker1.getValue()).charAt(0);
        pin[2] = (byte) String.valueOf(adminPinPicker2.getValue()).charAt(0);
        pin[3] = (byte) String.valueOf(adminPinPicker3.getValue()).charAt(0);
        return pin;
    }

    /**
     * Sums the four pickers into seconds using int arithmetic. For example, 1 day, 2 hours, 3
     * minutes and 4 seconds gives 86400 + 7200 + 180 + 4 = 93784.
     */
    public int getSleepSeconds() {
        int seconds = 0;
        seconds += secondsPicker.getValue();
        seconds += minutesPicker.getValue() * 60;
        seconds += hoursPicker.getValue() * 3600;
        seconds += daysPicker.getValue() * 86400;
        return seconds;
    }

    @Override
    public Location getLocation() {
        // May be null until setLocation receives a non-null fix.
        return location;
    }

    public byte[] getTempPin() {
        byte[] pin = new byte[4];

        pin[0] = (byte) String.valueOf(tempPinPicker0.getValue()).charAt(0);
        pin[1] = (byte) String.valueOf(tempPinPicker1.getValue()).charAt(0);
        pin[2] = (byte) String.valueOf(tempPinPicker2.getValue()).charAt(0);
        pin[3] = (byte) String.valueOf(tempPinPicker3.getValue()).charAt(0);
        return pin;
    }

    public byte[] getUserPin() {
        byte[] pin = new byte[4];

        pin[0] = (byte) String.valueOf(userPinPicker0.getValue()).charAt(0);
        pin[1] = (byte) String.valueOf(userPinPicker1.getValue()).charAt(0);
        pin[2] = (byte) String.valueOf(userPinPicker2.getValue()).charAt(0);
        pin[3] = (byte) String.valueOf(userPinPicker3.getValue()).charAt(0);
        return pin;
    }

    @Override
    public void onStateChanged(AuthState.AuthStep state) {
        // Returning to NONE drops any bytes still pending, so a later tag cannot reuse them.
        pinState = state;
        if (pinState == AuthState.AuthStep.NONE) {
            setPendingBytes(null);
        }
    }

    @Override
    public void showProgressDialog(boolean cancelOnTouchOutside, DialogInterface.OnCancelListener cancelCallback,
                                   String title, String message, String progressInfo, int maxProgress) {
        // Replaces the stored reference, and updateProgress and dismissProgressDialog act on this
        // newest dialog.
        progressDialog = ProgressDialogFragment.newInstance(this, cancelOnTouchOutside, cancelCallback, title,
            message, progressInfo, maxProgress);
        progressDialog.show(getFragmentManager(), "displayProgressDialog");
    }

    @Override
    public void updateProgress(int progress) {
        // Requires showProgressDialog to have run first; otherwise progressDialog is null and this
        // call throws.
        progressDialog.setProgress(progress, true);
    }

    /**
     * Read-and-clear: a second call returns null until setPendingBytes runs again.
     */
    public byte[] takePendingBytes() {
        byte[] b = pendingBytes;
        pendingBytes = null;
        return b;
    }

    @Override
    public void setPendingBytes(byte[] bytes) {
        pendingBytes = bytes;
    }

    @Override
    public void setLocation(Location l) {
        // A null location is ignored, so the previous fix is kept.
        if (l != null) {
            location = l;
        }
    }

    @Override
    public void dismissProgressDialog() {
        Log.d(getClass().getSimpleName(), "destroyProgressDialog()");
        // Safe to call when no dialog was ever created, or when it is already hidden, as
        // submitPinChange does every time.
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.getDialog() == null || !progressDialog.getDialog().isShowing()) {
            return;
        }
        progressDialog.dismiss();
    }

    public void connect() {
        connector.connect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated layout picks it up.
        FragmentUtils.attachActivity(this);

        ThemeManager.getInstance().applyTheme(this);

        setContentView(R.layout.activity_change_all_pin);
        // Set before bindViews and initialize so that the listeners and toasts have a non-null
        // activity.
        activity = this;
        bindViews();
        initialize();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Tags are ignored while the state is WAITING.
        if (pinState == AuthState.AuthStep.WAITING) {
            return;
        } else {
            try {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (tag != null) {
                    // Used only in the log lines, to compare the previous tag id with the new one.
                    String prev = "";
                    if (dataDevice != null) {
                        prev = PairingKey.toHex(dataDevice.getTag().getId());
                    }
                    Log.d(getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + prev);

                    // The Application must be a DataDevice; if not, the ClassCastException is
                    // caught below and an error toast is shown.
                    dataDevice = (DataDevice) getApplication();
                    dataDevice.setTag(tag);

                    // If the transport does not connect, the method returns silently and pinState
                    // is left unchanged.
                    if (!DataDevice.isConnected(dataDevice, CardTransport.open(dataDevice.getTag(), dataDevice))) {
                        return;
                    }

                    Log.d(getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + prev);
                    // Unknown tags are rejected unless the state is PAIRING_KEY. Setting the field
                    // directly here skips onStateChanged, so pendingBytes is not cleared on this
                    // path.
                    if ((!tagRegistry.hasKey(tag.getId())) && (pinState != AuthState.AuthStep.PAIRING_KEY)) {
                        MessageToaster.info(this, getResources().getString(R.string.MsgNoEvikey), Toast.LENGTH_SHORT).show();
                        dismissProgressDialog();
                        pinState = AuthState.AuthStep.NONE;
                        return;
                    }

                    Log.d(getClass().getSimpleName(), "newIntent status:  " + pinState);
                    // Only the PIN state acts on the tag; every other state just returns once the
                    // tag is checked.
                    switch (pinState) {
                        case NONE:
                            return;
                        case PIN:
                            connect();
                            submitPinChange();
                            return;
                        default:
                            return;
                    }
                }
            } catch (Exception e) {
                // Any exception from the tag handling above ends here: an error toast is shown and
                // the progress dialog is closed.
                MessageToaster.error(this, getResources().getString(R.string.remote_error_parsing), Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
            }
        }
    }

    @Override
    protected void onPause() {
        // Pairs with onResume, so tags are captured only while this activity is in the foreground.
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        Log.d(getClass().getSimpleName(), "onResume");
        super.onResume();

        Intent intent = new Intent(this, ChangeAllPinActivity.class);
        // With FLAG_ACTIVITY_SINGLE_TOP, a tag reaches this instance through
        // onNewIntent rather than starting a new activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Only ACTION_TAG_DISCOVERED is filtered; with a null tech list, enableForegroundDispatch
        // receives no technology filter.
        IntentFilter[] intentFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};

        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
        }
    }
}
