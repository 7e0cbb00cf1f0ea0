/*
 * Lets the user pick one of four lock levels for a paired NFC device. The validate button opens
 * the PIN dialog with this activity as its callbacks, with no check on the selection. When
 * foreground dispatch delivers a tag to onNewIntent, the tag goes into the application's
 * DataDevice, the transport is opened and the pairing key is checked. If the state is PIN, the
 * location connection starts and sendSecurityLevel runs. That method maps the checked radio button
 * to a level and runs WriteSecurityTask with the pending bytes, which takePendingData hands over
 * and clears.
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
import android.widget.RadioButton;
import android.widget.Toast;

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
import unnamed.WriteSecurityTask;

public class ChangeSecurityActivity extends AppCompatActivity implements ActivityCallbacks, LocationConnector.ConnectionListener {
    
    /**
     * Four radio buttons mapped in order to levels 0 to 3 by sendSecurityLevel.
     */
    private RadioButton lockOneButton;
    private RadioButton lockTwoButton;
    private RadioButton lockThreeButton;
    private RadioButton lockFourButton;
    private Button validateButton;

    private NfcAdapter nfcAdapter;

    private PairingKeyStore tagChecker;
    private DataDevice dataDevice;
    /**
     * Set to this in onCreate so the click listener can pass it to the PIN dialog.
     */
    private AppCompatActivity activity;

    private ProgressDialogFragment progressDialog;

    /**
     * WAITING makes onNewIntent ignore tags, PIN makes it send the level, and NONE clears
     * pendingData.
     */
    private AuthStep state = AuthStep.NONE;
    /**
     * Filled through setPendingBytes and emptied by takePendingData or by a return to NONE.
     */
    private byte[] pendingData;
    private Location location;
    private LocationConnector locationConnector;

    public ChangeSecurityActivity() {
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
        this.state = state;
        // Leaving the flow drops the pending bytes.
        if (this.state == AuthStep.NONE) {
            setPendingBytes(null);
        }
    }

    private void bindViews() {
        lockOneButton = findViewById(R.id.RB_lock_1);
        lockTwoButton = findViewById(R.id.RB_lock_2);
        lockThreeButton = findViewById(R.id.RB_lock_3);
        lockFourButton = findViewById(R.id.RB_lock_4);
        validateButton = findViewById(R.id.BT_Validate);
    }

    private void setupServices() {
        this.locationConnector = new LocationConnector(this, this);
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        this.tagChecker = new PairingKeyStore(this);

        validateButton.setOnClickListener(clickListener);
    }

    private void sendSecurityLevel() {
        // The dialog is closed before the level is read and the task starts.
        dismissProgressDialog();
        // Level 0-3 from the checked radio button, -1 if none is checked
        byte level = -1;
        // The first checked button in this order wins: with the second button checked, level is 1.
        // If the group allows only one check, the order does not matter.
        if (lockOneButton.isChecked()) {
            level = 0;
        } else if (lockTwoButton.isChecked()) {
            level = 1;
        } else if (lockThreeButton.isChecked()) {
            level = 2;
        } else if (lockFourButton.isChecked()) {
            level = 3;
        }
        // The level is read at tag time, so a change made after the PIN dialog opened is what is
        // sent.
        new WriteSecurityTask(this, takePendingData(), level).execute();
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
        // Keeps the previous fix when given null.
        if (location != null) {
            this.location = location;
        }
    }

    @Override
    public void updateProgress(int p) {
        // Needs showProgressDialog to have run first, since progressDialog is set only there.
        progressDialog.setProgress(p, true);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public byte[] takePendingData() {
        // The bytes are handed out once; the field is null afterwards.
        byte[] temp = pendingData;
        pendingData = null;
        return temp;
    }

    @Override
    public void dismissProgressDialog() {
        Log.d(getClass().getSimpleName(), "destroyProgressDialog()");
        // Returns early when no dialog exists or it is not showing, so repeated calls are
        // harmless.
        if (progressDialog == null) return;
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
        setContentView(R.layout.activity_change_security);

        activity = this;

        bindViews();
        setupServices();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // No tag work is done while the step is WAITING.
        if (state == AuthStep.WAITING) return;
        try {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) return;
            // Used only in the log; empty when there was no earlier tag.
            String prevId = "";
            if (dataDevice != null) {
                prevId = PairingKey.toHex(dataDevice.getTag().getId());
            }
            Log.d(getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + prevId);
            // The tag is stored on the Application object cast to DataDevice, so it stays there
            // after this activity ends.
            dataDevice = (DataDevice) getApplication();
            dataDevice.setTag(tag);
            // When the transport cannot be opened, the tag is dropped with no message.
            if (!DataDevice.isConnected(dataDevice, CardTransport.open(dataDevice.getTag(), dataDevice))) return;

            Log.d(getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + prevId);

            // An unknown tag resets the flow to NONE, except during PAIRING_KEY, which must accept
            // new tags.
            if (!tagChecker.hasKey(tag.getId()) && state != AuthStep.PAIRING_KEY) {
                MessageToaster.warning(this, getResources().getString(R.string.MsgNoEvikey), Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                onStateChanged(AuthStep.NONE);
                return;
            }
            Log.d(getClass().getSimpleName(), "newIntent status:  " + state);
            switch (state) {
                case PIN:
                    // The location connection starts just before the level is sent.
                    connectLocation();
                    sendSecurityLevel();
                    break;
                // NONE and the other steps only store the tag.
                case NONE:
                    break;
                default:
            }
        } catch (Exception e) {
            // Any exception ends in the parsing-error message and a closed dialog; the state is
            // not reset.
            MessageToaster.error(this, getResources().getString(R.string.remote_error_parsing), Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (nfcAdapter != null) {
            // Foreground dispatch stops on pause; the null check covers devices without NFC.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        Log.d(getClass().getSimpleName(), "onResume");
        super.onResume();

        Intent i = new Intent(this, ChangeSecurityActivity.class);
        // SINGLE_TOP keeps tag delivery on this instance through onNewIntent.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);

        // Any tag type matches, since only ACTION_TAG_DISCOVERED is filtered and no tech list is
        // given.
        IntentFilter[] intentFilter = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};

        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilter, null);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // There is no check here; a missing selection reaches sendSecurityLevel as level -1.
            PinDialogFragment.newInstance((ActivityCallbacks) activity).show(getFragmentManager(), "PinAuthenticationDialog");
        }
    };

}
