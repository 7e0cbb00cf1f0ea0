/*
 * Lets the user set a sleep delay or immediate standby on a paired NFC device, using the same
 * two-stage flow as the other settings screens. The validate button only opens the PIN dialog,
 * passing this activity as its callbacks, and only if a standby or non-zero delay is chosen.
 * Foreground dispatch, active between onResume and onPause, delivers tags to onNewIntent. That
 * method stores the tag in the application's DataDevice, opens the transport and checks the
 * pairing key. In the PIN state it starts the location connection and calls sendPowerSleep, which
 * reads the pickers at that moment and runs WriteStandbyTask with the pending bytes.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.shawnlin.numberpicker.NumberPicker;

import fmt.NFC.CardTransport;
import fmt.NFC.DataDevice;
import fmt.evikey.R;

import unnamed.AuthState.AuthStep;
import unnamed.FragmentUtils;
import unnamed.MessageToaster;
import unnamed.LocationConnector;
import unnamed.PairingKey;
import unnamed.PairingKeyStore;
import unnamed.PinDialogFragment;
import unnamed.ProgressDialogFragment;
import unnamed.ThemeManager;
import unnamed.WriteStandbyTask;

public class ChangePowerSleepActivity extends AppCompatActivity implements ActivityCallbacks, LocationConnector.ConnectionListener {
    /**
     * Holds the three pickers; hidden while the standby box is checked.
     */
    private LinearLayout timeLayout;

    private NumberPicker secondsPicker;
    private NumberPicker minutesPicker;
    private NumberPicker hoursPicker;

    private CheckBox standbyCheck;
    private Button validateButton;

    private NfcAdapter nfcAdapter;

    /**
     * Looks up whether a tag id has a stored pairing key.
     */
    private PairingKeyStore tagChecker;
    private DataDevice dataDevice;
    /**
     * Assigned this in onCreate for use inside the anonymous listeners; null before that.
     */
    private AppCompatActivity activity;

    private ProgressDialogFragment progressDialog;

    /**
     * Current PIN-flow step: WAITING blocks tag handling, PIN triggers the write, NONE clears the
     * pending bytes.
     */
    private AuthStep state = AuthStep.NONE;
    /**
     * Set through setPendingBytes and consumed once by takePendingData.
     */
    private byte[] pendingData;
    private Location location;
    private LocationConnector locationConnector;

    public ChangePowerSleepActivity() {
    }

    @Override
    public AppCompatActivity getActivity() {
        return activity;
    }

    @Override
    public DataDevice getDataDevice() {
        return dataDevice;
    }


    @Override
    public void onStateChanged(AuthStep state) {
        // Returning to NONE discards the pending bytes so they cannot be sent with a later tag.
        this.state = state;
        if (this.state == AuthStep.NONE) {
            setPendingBytes(null);
        }
    }

    private void bindViews() {
        timeLayout = findViewById(R.id.LL_Time);
        secondsPicker = findViewById(R.id.NP_Secondes);
        minutesPicker = findViewById(R.id.NP_Minutes);
        hoursPicker = findViewById(R.id.NP_Hours);
        standbyCheck = findViewById(R.id.CB_isStanby);
        validateButton = findViewById(R.id.BT_Validate);
    }

    private void setupServices() {
        this.locationConnector = new LocationConnector(this, this);
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        this.tagChecker = new PairingKeyStore(this);

        // Unchecked before the listener is attached, so this call does not run checkedListener.
        standbyCheck.setChecked(false);
        standbyCheck.setOnCheckedChangeListener(checkedListener);
        validateButton.setOnClickListener(clickListener);
    }

    private void sendPowerSleep() {
        // Delay in seconds; 0 when standby is checked
        int delaySeconds = 0;
        // The pickers are combined into seconds: 1 h, 2 min, 3 s gives (1*60+2)*60+3 = 3723. With
        // the box checked the pickers are ignored even if non-zero.
        if (!standbyCheck.isChecked()) {
          delaySeconds = (hoursPicker.getValue() * 60 + minutesPicker.getValue()) * 60 + secondsPicker.getValue();
        }
        // The dialog is closed before the task starts.
        dismissProgressDialog();
        // takePendingData clears the field, so a second tag in the same PIN state sends null
        // bytes.
        new WriteStandbyTask(this, takePendingData(), delaySeconds).execute();
    }

    @Override
    public void showProgressDialog(boolean cancelable, DialogInterface.OnCancelListener cancelListener, String title, String message, String applyLabel, int maxProgress) {
        progressDialog = ProgressDialogFragment.newInstance(this, cancelable, cancelListener, title, message, applyLabel, maxProgress);
        progressDialog.show(getFragmentManager(), "displayProgressDialog");
    }

    @Override
    public void setPendingBytes(byte[] bytes) {
        pendingData = bytes;
    }

    @Override
    public void setLocation(Location location) {
        // Null updates are ignored; location holds the last real fix.
        if (location != null) {
            this.location = location;
        }
    }

    @Override
    public void updateProgress(int p) {
        // Only valid after showProgressDialog, the single place progressDialog is set.
        progressDialog.setProgress(p, true);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public byte[] takePendingData() {
        // Read-then-clear: the caller gets the bytes and the field is reset to null in one step.
        byte[] temp = pendingData;
        pendingData = null;
        return temp;
    }

    @Override
    public void dismissProgressDialog() {
        Log.d(getClass().getSimpleName(), "destroyProgressDialog()");
        if (progressDialog == null) return;
        // Safe to call repeatedly or before any dialog was shown; it returns early in both cases.
        if (progressDialog.getDialog() != null && progressDialog.getDialog().isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void connectLocation() {
        locationConnector.connect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentUtils.attachActivity(this);

        ThemeManager.getInstance().applyTheme(this);
        setContentView(R.layout.activity_change_power_sleep);

        activity = this;

        bindViews();
        setupServices();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Tags arriving while WAITING are ignored entirely.
        if (state == AuthStep.WAITING) return;
        try {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) return;
            // Empty until a tag has been seen; used only in the log line.
            String prevId = "";
            if (dataDevice != null) {
                prevId = PairingKey.toHex(dataDevice.getTag().getId());
            }
            Log.d(getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + prevId);
            // The tag is kept on the Application object, which is cast to DataDevice and shared by
            // every screen in the process.
            dataDevice = (DataDevice) getApplication();
            dataDevice.setTag(tag);
            // A failed transport open drops the tag silently and leaves the state as it is.
            if (!DataDevice.isConnected(dataDevice, CardTransport.open(dataDevice.getTag(), dataDevice))) return;

            Log.d(getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + prevId);

            // Tags without a stored key reset the flow to NONE unless the current step is
            // PAIRING_KEY.
            if (!tagChecker.hasKey(tag.getId()) && state != AuthStep.PAIRING_KEY) {
                MessageToaster.warning(this, getResources().getString(R.string.MsgNoEvikey), Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                onStateChanged(AuthStep.NONE);
                return;
            }
            Log.d(getClass().getSimpleName(), "newIntent status:  " + state);
            switch (state) {
                case PIN:
                    // The location connection starts before the write; setLocation later records
                    // any non-null fix.
                    connectLocation();
                    sendPowerSleep();
                    break;
                // NONE and the remaining steps do nothing beyond storing the tag.
                case NONE:
                    break;
                default:
            }
        } catch (Exception e) {
            // Any failure shows the parsing error and closes the dialog without changing the
            // state.
            MessageToaster.error(this, getResources().getString(R.string.remote_error_parsing), Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (nfcAdapter != null) {
            // Dispatch must stop when the activity leaves the foreground; null means the device
            // has no NFC.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        Log.d(getClass().getSimpleName(), "onResume");
        super.onResume();

        Intent i = new Intent(this, ChangePowerSleepActivity.class);
        // SINGLE_TOP routes the tag to onNewIntent here instead of creating a new activity.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);

        // A single ACTION_TAG_DISCOVERED filter with no tech list lets any tag through.
        IntentFilter[] intentFilter = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};

        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilter, null);
        }
    }

    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Checked means immediate standby, so the time pickers are hidden.
            if (isChecked) {
                timeLayout.setVisibility(View.GONE);
            } else {
                timeLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Refused only when standby is unchecked and all three pickers are zero; any non-zero
            // picker or a checked box opens the PIN dialog.
            if (!(standbyCheck.isChecked() || hoursPicker.getValue() != 0 || minutesPicker.getValue() != 0 || secondsPicker.getValue() != 0)) {
                MessageToaster.warning(activity, activity.getResources().getString(R.string.change_power_sleep_not_empty), Toast.LENGTH_SHORT).show();
            } else {
                PinDialogFragment.newInstance((ActivityCallbacks) activity).show(getFragmentManager(), "PinAuthenticationDialog");
            }
        }
    };

}
