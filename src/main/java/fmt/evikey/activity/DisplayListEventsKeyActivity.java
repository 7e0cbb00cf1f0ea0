/*
 * Shows the event list read from a paired NFC device. On creation the activity opens a wait dialog
 * and sets its step to READ. While resumed, it claims tag-discovered intents through foreground
 * dispatch, so each tap reaches onNewIntent. A tap attaches the tag to the application-wide
 * DataDevice and opens a card transport. If a pairing key is stored for the tag id, it starts
 * ReadEventsTask with this activity as its callbacks. showEvents binds an event list to the view,
 * and the progress methods act on whichever dialog fragment was shown last.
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
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import fmt.NFC.CardTransport;
import fmt.NFC.DataDevice;
import fmt.evikey.R;
import fmt.evikey.activity.MainBisActivity.PendingAction;

import java.util.List;

import unnamed.AuthState.AuthStep;
import unnamed.CancelListener;
import unnamed.EventInfo;
import unnamed.EventsAdapter;
import unnamed.FragmentUtils;
import unnamed.MessageToaster;
import unnamed.LocationConnector;
import unnamed.LocationConnector.ConnectionListener;
import unnamed.PairingKey;
import unnamed.PairingKeyStore;
import unnamed.ProgressDialogFragment;
import unnamed.ReadEventsTask;
import unnamed.ThemeManager;

@SuppressWarnings("deprecation")
public class DisplayListEventsKeyActivity extends AppCompatActivity implements ActivityCallbacks, ConnectionListener {

    private static String TAG = DisplayListEventsKeyActivity.class.getSimpleName();

    private AppCompatActivity context;
    private DataDevice dataDevice;
    private Location location;

    private LocationConnector locationConnector;
    private PairingKeyStore repository;
    private NfcAdapter nfcAdapter;

    private EventsAdapter adapter;

    /**
     * Receives bytes through setPendingBytes and is set back to null whenever the step returns to
     * NONE.
     */
    private byte[] key;

    private ProgressDialogFragment progressDialog;
    private SwipeMenuListView listView;
    private ConstraintLayout layout;

    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Drives onNewIntent. WAITING makes taps be ignored, READ makes a tap start the event read,
     * and NONE lets a tap connect with no further action.
     */
    private AuthStep status = AuthStep.NONE;


    private void initViews() {

        TextView title = findViewById(R.id.TV_toolbar);
        title.setText(getResources().getString(R.string.title_activity_history));

        listView = findViewById(android.R.id.list);
        layout = findViewById(R.id.ll_layout);

        // The wait dialog reads this.context, so onCreate must assign context before it calls
        // initViews.
        showWaitDialog();
        onStateChanged(AuthStep.READ);
    }

    private void initServices() {

        locationConnector = new LocationConnector(this, this);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        repository = new PairingKeyStore(this);
    }

    /**
     * Binds adapter as it stands, so showEvents must assign it before calling here.
     */
    private void setupList() {

        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);

    }

    @Override
    public AppCompatActivity getActivity() {

        return this.context;
    }

    public void showEvents(List<EventInfo> events) {
        // Each call builds a new adapter over the given list, replacing any earlier one rather
        // than adding to it.
        adapter = new EventsAdapter(this, events);
        setupList();
    }

    @Override
    public DataDevice getDataDevice() {

        return dataDevice;
    }

    @Override
    public void onStateChanged(AuthStep status) {

        this.status = status;
        // Only NONE clears the pending bytes and resets pendingAction; every other step just
        // records the status.
        if (status == AuthStep.NONE) {

            setPendingBytes(null);
            pendingAction = PendingAction.NONE;
        }

    }

    @Override
    public void showProgressDialog(boolean cancelOnTouchOutside, DialogInterface.OnCancelListener listener, String title, String message, String progressInfo, int max) {

        // Every call creates a fresh fragment and overwrites progressDialog, so updateProgress and
        // dismissProgressDialog only reach the latest dialog.
        progressDialog = ProgressDialogFragment.newInstance(this, cancelOnTouchOutside, listener, title, message,
                progressInfo, max);
        progressDialog.show(getFragmentManager(), "displayProgressDialog");
    }

    @Override
    public void setPendingBytes(byte[] bytes) {

        this.key = bytes;
    }

    @Override
    public void setLocation(Location location) {

        // A null location is ignored, so getLocation keeps returning the last non-null value.
        if (location != null) {
            this.location = location;
        }

    }

    @Override
    public void updateProgress(int i) {
        // Requires a dialog from an earlier showProgressDialog call; until then progressDialog is
        // null.
        progressDialog.setProgress(i, true);

    }

    @Override
    public Location getLocation() {

        return location;
    }

    @Override
    public void dismissProgressDialog() {

        Log.d(this.getClass().getSimpleName(), "destroyProgressDialog()");
        if (progressDialog == null) {
            return;
        }

        // Only a dialog that is attached and showing is dismissed, so repeated calls, or calls
        // after the user cancelled, do nothing.
        if (progressDialog.getDialog() != null && progressDialog.getDialog().isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showWaitDialog() {
        // The dialog can be cancelled by touching outside it. The CancelListener is given this
        // activity and AuthStep.NONE, and 0 is passed as the progress maximum.
        showProgressDialog(true, new CancelListener((ActivityCallbacks) this.context, AuthStep.NONE), this.context.getResources().getString(R.string.progressDialog_title_evitoken), this.context.getResources().getString(R.string.progressDialog_msg_evitoken), this.context.getResources().getString(R.string.progress_waiting), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        FragmentUtils.attachActivity(this);
        ThemeManager.getInstance().applyTheme(this);
        setContentView(R.layout.activity_get_pairings_list_evikey);
        context = this;

        this.initServices();
        this.initViews();

    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Taps that arrive while the step is WAITING are dropped without touching the current
        // DataDevice.
        if (status == AuthStep.WAITING) {

            return;
        }

        try {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) {
                return;
            }

            // Stays empty when no device was attached before; it is only used in the log lines.
            String tagIdPrev = "";
            if (dataDevice != null) {
                tagIdPrev = PairingKey.toHex(dataDevice.getTag().getId());
            }

            Log.d(this.getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + tagIdPrev);

            // attach the tag to the application device and connect to it
            dataDevice = (DataDevice) this.getApplication();
            dataDevice.setTag(tag);
            // If the transport does not connect, the tap is abandoned with no message and the step
            // unchanged, so the user can simply tap again.
            if (!DataDevice.isConnected(dataDevice, CardTransport.open(dataDevice.getTag(), dataDevice))) {

                return;
            }

            Log.d(this.getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + tagIdPrev);

            // check for stored pairing key
            if (!repository.hasKey(tag.getId())) {

                // An unknown tag is let through only when the step is PAIRING_KEY. In any other
                // step, for example READ, the tap ends with a warning and the wait dialog closed.
                if (status != AuthStep.PAIRING_KEY) {

                    MessageToaster.warning(this, this.getResources().getString(R.string.MsgNoEvikey), Toast.LENGTH_SHORT).show();
                    this.dismissProgressDialog();
                    return;
                }
            }

            Log.d(this.getClass().getSimpleName(), "newIntent status:  " + status);

            // Only READ starts work here; any step without a case, such as DELETE, passes through
            // with nothing done.
            switch (status) {
                case NONE:
                    break;

                case READ:
                    new ReadEventsTask(this, dataDevice).execute();
                    break;
            }

        } catch (Exception e) {

            Log.d(TAG, "Exception", e);
            MessageToaster.error(this, this.getResources().getString(R.string.remote_error_parsing), Toast.LENGTH_SHORT).show();
            this.dismissProgressDialog();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (nfcAdapter != null) {

            // Foreground dispatch has to be turned off before the activity leaves the foreground;
            // onResume turns it back on.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        Intent intent = new Intent(this, DisplayListEventsKeyActivity.class); // sets the reception activity

        // With SINGLE_TOP, the tag intent goes to this running instance through onNewIntent
        // instead of starting a new activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // flags the activity is already active

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Only ACTION_TAG_DISCOVERED is filtered and the tech list is null, so any discovered tag
        // is routed here while the activity is resumed.
        IntentFilter[] intentFiltersArray = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
        if (nfcAdapter != null) {

            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, null);
        }
    }

}
