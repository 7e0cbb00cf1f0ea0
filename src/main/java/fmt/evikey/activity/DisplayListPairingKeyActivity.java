/*
 * Lists the stored pairing keys and deletes one once its NFC device is tapped. The list is filled
 * from PairingKeyStore. Swiping an entry and pressing its delete item records the key, shows a
 * wait dialog and sets the step to DELETE. The next tap comes through foreground dispatch into
 * onNewIntent. There it is attached to the application DataDevice and its id, passed through
 * computeHmac, is compared with the selected key's uid. On a match, DeletePairingKeyTask runs with
 * the decrypted key. refreshKeys removes a key and its event log entries from storage and reloads
 * the list from the store.
 */
package fmt.evikey.activity;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.nightonke.boommenu.Util;

import fmt.NFC.CardTransport;
import fmt.NFC.DataDevice;
import fmt.evikey.R;
import fmt.evikey.activity.MainBisActivity.PendingAction;

import java.util.Arrays;

import unnamed.AuthState.AuthStep;
import unnamed.CancelListener;
import unnamed.DeletePairingKeyTask;
import unnamed.EventLogStore;
import unnamed.FragmentUtils;
import unnamed.KeyListAdapter;
import unnamed.MessageToaster;
import unnamed.LocationConnector;
import unnamed.LocationConnector.ConnectionListener;
import unnamed.PairingKey;
import unnamed.PairingKeyStore;
import unnamed.ProgressDialogFragment;
import unnamed.ThemeManager;

@SuppressWarnings("deprecation")
public class DisplayListPairingKeyActivity extends AppCompatActivity implements ActivityCallbacks, ConnectionListener {

    private static String TAG = DisplayListPairingKeyActivity.class.getSimpleName();

    private AppCompatActivity context;
    private DataDevice dataDevice;
    private Location location;

    private LocationConnector locationConnector;
    private PairingKeyStore repository;
    private NfcAdapter nfcAdapter;

    private KeyListAdapter adapter;

    private byte[] key;
    /**
     * Set by a plain row click or by the swipe delete item. The DELETE branch of onNewIntent
     * checks its uid against the tapped tag.
     */
    private PairingKey selectedKey;

    private ProgressDialogFragment progressDialog;
    private SwipeMenuListView listView;
    private ConstraintLayout layout;

    private PendingAction pendingAction = PendingAction.NONE;
    private AuthStep status = AuthStep.NONE;


    private void initViews() {

        listView = findViewById(android.R.id.list);
        layout = findViewById(R.id.ll_layout);

        // With no stored keys, the list is hidden and adapter stays null, so setupList never runs
        // and no swipe menu is attached.
        if (repository.size() < 1) {

            listView.setVisibility(View.GONE);
        } else {

            // repository must already exist here, which is why onCreate calls initServices before
            // initViews.
            adapter = new KeyListAdapter(this, repository.loadKeys());
            setupList();
        }
    }

    private void initServices() {

        locationConnector = new LocationConnector(this, this);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        repository = new PairingKeyStore(this);
    }

    private void setupList() {

        // Click action
        AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> selectedKey = (PairingKey) listView.getItemAtPosition(position);
        // Swipe menu elements shared setup
        SwipeMenuCreator creator = menu -> {

            // Each row gets one delete item, 80 dp wide on a red background, which appears as
            // index 0 in the swipe handler.
            SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
            item.setBackground(new ColorDrawable(getResources().getColor(R.color.Lava_red)));
            item.setWidth(Util.dp2px(80));
            item.setIcon(R.drawable.ic_delete_white_24dp);
            menu.addMenuItem(item);

        };
        // Swipe actions on list items
        SwipeMenuListView.OnMenuItemClickListener menuItemListener = (position, menu, index) -> {
            // Index 0 is the only item. The key is recorded and the step becomes DELETE, but the
            // deletion itself waits for the device tap in onNewIntent.
            switch (index) {
                case 0:
                    this.showWaitDialog();
                    selectedKey = (PairingKey) listView.getItemAtPosition(position);
                    onStateChanged(AuthStep.DELETE);
                    break;
                default:
                    break;
            }
            return false;
        };

        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);

        listView.setOnItemClickListener(itemClickListener);
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(menuItemListener);

    }

    @Override
    public AppCompatActivity getActivity() {

        return this.context;
    }

    @Override
    public DataDevice getDataDevice() {

        return dataDevice;
    }

    @Override
    public void onStateChanged(AuthStep status) {

        this.status = status;

        // Reaching NONE drops the pending action and pending bytes; selectedKey keeps its value.
        if (status == AuthStep.NONE) {

            pendingAction = PendingAction.NONE;
            setPendingBytes(null);
        }

    }

    @Override
    public void showProgressDialog(boolean cancelOnTouchOutside, DialogInterface.OnCancelListener listener, String title, String message, String progressInfo, int max) {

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

    /**
     * Deletes the key stored for uid, opens a new PairingKeyStore on the application context, and
     * removes the event log entries kept under the same uid. The adapter is then emptied and
     * refilled from a full reload, so the list mirrors the store instead of dropping a single row.
     * Any exception is only logged.
     */
    public void refreshKeys(byte[] uid) {

        try {
            repository.deleteKey(uid);
            repository = new PairingKeyStore(this.getApplicationContext());

            new EventLogStore(this).deleteEvent(uid);

            adapter.clear();
            adapter.addKeys(repository.loadKeys());

            // notifyDataSetChanged reports the new contents, and invalidateViews makes the visible
            // rows redraw.
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
        } catch (Exception e) {

            Log.e(this.getClass().getSimpleName(), "Exception", e);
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

        // Only a dialog that is attached and showing is dismissed, so repeated calls do nothing.
        if (progressDialog.getDialog() != null && progressDialog.getDialog().isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void connectLocation() {
        // Uses the LocationConnector built in initServices, which has this activity as its
        // ConnectionListener.
        locationConnector.connect();
    }

    public void showWaitDialog() {
        // The dialog can be cancelled by touching outside it. The CancelListener is given this
        // activity and AuthStep.NONE, with 0 as the progress maximum.
        showProgressDialog(true, new CancelListener((ActivityCallbacks) this.context, AuthStep.NONE), this.context.getResources().getString(R.string.progressDialog_title_evitoken), this.context.getResources().getString(R.string.progressDialog_msg_evitoken), this.context.getResources().getString(R.string.progress_waiting), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FragmentUtils.attachActivity(this);
        ThemeManager.getInstance().applyTheme(this);
        setContentView(R.layout.activity_get_pairings_list_evikey);
        this.context = this;

        this.initServices();
        this.initViews();

    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Taps that arrive while the step is WAITING are dropped before any device state changes.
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
            // If the transport does not connect, the tap ends with no message and the step stays
            // DELETE, so the user can tap again.
            if (!DataDevice.isConnected(dataDevice, CardTransport.open(dataDevice.getTag(), dataDevice))) {

                return;
            }

            Log.d(this.getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + tagIdPrev);

            // check for stored pairing key
            if (!repository.hasKey(tag.getId())) {

                // An unknown tag is let through only when the step is PAIRING_KEY. Otherwise,
                // including during DELETE, the tap ends with a warning and the dialog closed.
                if (status != AuthStep.PAIRING_KEY) {

                    MessageToaster.warning(this, this.getResources().getString(R.string.MsgNoEvikey), Toast.LENGTH_SHORT).show();
                    this.dismissProgressDialog();
                    return;
                }
            }

            Log.d(this.getClass().getSimpleName(), "newIntent status:  " + status);

            // Only DELETE starts work here; any other step, such as READ, passes through with
            // nothing done.
            switch (status) {
                case NONE:
                    break;

                case DELETE:

                    // the selected key must belong to the tapped device
                    if (Arrays.equals(selectedKey.getUid(), PairingKeyStore.computeHmac(this, dataDevice.getTag().getId()))) {
                        // The location connection is started before the deletion task begins.
                        this.connectLocation();

                        // The task receives the selected key decrypted under the tag id, not
                        // the stored bytes.
                        new DeletePairingKeyTask(this, dataDevice, PairingKeyStore.decryptKey(tag.getId(), selectedKey.getKey())).execute();
                    } else {

                        MessageToaster.error(this, this.getResources().getString(R.string.wrong_key), Toast.LENGTH_SHORT).show();
                    }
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

        Intent intent = new Intent(this, DisplayListPairingKeyActivity.class); // sets the reception activity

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
