/*
 * Runs the main screen, which turns each NFC tag tap into one operation chosen by the current
 * AuthState step. Menu actions here, and code given these callbacks, set that step (and, for
 * deleting a user, a PendingAction) before the tap. onNewIntent then checks that the tag is in
 * PairingKeyStore, dismisses the waiting dialog, starts location and launches the matching task.
 * Pending bytes, the pairing key, the progress dialog and the last location are kept in fields
 * that dialogs and tasks reach through this activity. Foreground dispatch is enabled in onResume
 * and disabled in onPause so tags arrive here while the screen is in front.
 */
package fmt.evikey.activity;

import android.Manifest;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;

import fmt.NFC.CardTransport;
import fmt.NFC.DataDevice;
import fmt.evikey.R;

import java.util.ArrayList;
import java.util.Map;

import unnamed.AuthState;
import unnamed.CancelListener;
import unnamed.FragmentUtils;
import unnamed.MessageToaster;
import unnamed.LocationConnector;
import unnamed.PairingKey;
import unnamed.PairingKeyStore;
import unnamed.PermissionCallbacks;
import unnamed.PermissionRequester;
import unnamed.AddKeyDialog;
import unnamed.InformationDialog;
import unnamed.PinDialogFragment;
import unnamed.ProgressDialogFragment;
import unnamed.DeviceInfoReader;
import unnamed.ReadKeyInfoTask;
import unnamed.ThemeManager;
import unnamed.ImeiAuthenticationTask;
import unnamed.RemoveUserAccessTask;
import unnamed.PinAuthenticationTask;
import unnamed.WriteSosTask;

public class MainBisActivity extends AppCompatActivity implements ActivityCallbacks, PermissionCallbacks, LocationConnector.ConnectionListener {

    /**
     * Log tag used by the state and menu logs; its value is PinDialogFragment's simple name.
     */
    private static String TAG = PinDialogFragment.class.getSimpleName();
    /**
     * Current authentication step; onNewIntent switches on it to pick the task for the next tag.
     * It starts at NONE, the idle step.
     */
    private AuthState.AuthStep state = AuthState.AuthStep.NONE;
    /**
     * Bytes stored by setPendingBytes and consumed once by takePendingBytes in the PIN step; they
     * are cleared whenever the step returns to NONE.
     */
    private byte[] pendingBytes;
    private boolean isConnecting;
    /**
     * The application object cast to DataDevice, assigned on the first tag; it is null until then,
     * which is why the previous-tag log checks it.
     */
    private DataDevice dataDevice;
    /**
     * Known keys; a tag whose id it lacks is rejected unless the step is PAIRING_KEY.
     */
    private PairingKeyStore tagStore;
    private NfcAdapter nfcAdapter;
    /**
     * Most recent progress dialog; each showProgressDialog call replaces it, and dismissing does
     * not clear it.
     */
    private ProgressDialogFragment progressDialog;
    private LocationConnector locationConnector;
    /**
     * Set by setPairingKey and passed to ReadKeyInfoTask when a tag arrives in the PAIRING_KEY
     * step.
     */
    private byte[] pairingKey;
    private ImageView logoView;
    /**
     * Holds this activity, assigned in onCreate, so anonymous listeners and dialogs can cast it to
     * ActivityCallbacks.
     */
    private  AppCompatActivity activity;
    /**
     * Last non-null fix from the location connector; null until one arrives.
     */
    private  Location location;
    private PermissionRequester permissionHelper;

    /**
     * Second selector for the PIN step: ERASE_USER makes the tag run RemoveUserAccessTask instead
     * of PinAuthenticationTask. It goes back to NONE after each PIN step and whenever the state
     * returns to NONE.
     */
    private PendingAction pendingAction = PendingAction.NONE;



    /**
     * Operations that share the PIN step but need a different task once the tag arrives.
     */
    public enum PendingAction {
        NONE, ERASE_USER
    }

    @Override
    public AppCompatActivity getActivity() {
        return activity;
    }


    @Override
    public DataDevice getDataDevice() {
        return dataDevice;
    }

    /**
     * The four permission callbacks only log; nothing else in this class reacts to the outcome of
     * the request.
     */
    @Override
    public void onPermissionGranted(final int requestCode) {
        Log.i("PERMISSION", "GRANTED");
    }

    @Override
    public void onPermissionPartiallyGranted(final int requestCode, final ArrayList<String> grantedPermissions) {
        Log.i("PERMISSION PARTIALLY", "GRANTED");
    }

    @Override
    public void onPermissionDenied(final int requestCode) {
        Log.i("PERMISSION", "DENIED");
    }

    @Override
    public void onPermissionNeverAskAgain(final int requestCode) {
        Log.i("PERMISSION", "NEVER ASK AGAIN");
    }

    /**
     * Shows the information dialog for the given map of values, under the same fragment tag the
     * add-key dialog uses.
     */
    public void showInformationDialog( Map<Enum, Object> key) {
        final InformationDialog Dialog = new InformationDialog().newInstance((ActivityCallbacks) activity, key);
        Dialog.show(getFragmentManager(), "GetInformationFullKeyDialog");
    }

    @Override
    public void onStateChanged(final AuthState.AuthStep newState) {
        Log.d(TAG, "STATE_FULLSECURE : " + newState);
        state = newState;
        if (state == AuthState.AuthStep.NONE) {
            setPendingBytes(null);
            pendingAction = PendingAction.NONE;
        }
    }

    /**
     * Opens the PIN dialog from the logo, under the same fragment tag the delete-user menu entry
     * uses.
     */
    private View.OnClickListener pinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final PinDialogFragment pinAuthDialog = new PinDialogFragment().newInstance((ActivityCallbacks) activity);
            pinAuthDialog.show(getFragmentManager(), "PinAuthenticationDialog");
        }
    };

    @Override
    public void showProgressDialog(final boolean cancelOnTouchOutside, final DialogInterface.OnCancelListener listener, final String title, final String msg,
                                   final String progressInfo, final int max) {
        progressDialog = ProgressDialogFragment.newInstance(this, cancelOnTouchOutside, listener, title, msg, progressInfo, max);


            progressDialog.show(getFragmentManager(), "displayProgressDialog");

    }

    @Override
    public void updateProgress(final int setProgress) {
        progressDialog.setProgress(setProgress, true);
    }

    @Override
    public Location getLocation() {
        return location;
    }
    @Override
    public void setPendingBytes(final byte[] bytes) {
        pendingBytes = bytes;
    }

    /**
     * Saves a key record under the given uid, key bytes, name and type. It builds its own
     * PairingKeyStore instead of using the field, and any failure is only logged, so callers get
     * no signal about whether the insert happened.
     */
    public void writeRecord(byte[] uid, byte[] keyBytes, String name, int type){

        PairingKeyStore tagStore;

        try {
            tagStore = new PairingKeyStore(getApplicationContext());
            final PairingKey key = new PairingKey(uid, keyBytes, type, 0,  name);

            tagStore.insertKey(key);

        }catch (Exception e){
            Log.e(getClass().getSimpleName(), "Exception", e);
        }


    }

    @Override
    public void setLocation(final Location location) {
        if(location != null)
            this.location = location;
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Stores the array reference that ReadKeyInfoTask receives in the PAIRING_KEY step.
     */
    public void setPairingKey(final byte[] bytes) {
        pairingKey = bytes;
    }

    /**
     * Returns the pending bytes and clears the field, so each set of bytes reaches at most one
     * task; a second call returns null.
     */
    public byte[] takePendingBytes() {
        final byte[] pending = pendingBytes;
        pendingBytes = null;
        return pending;
    }

    @Override
    public void dismissProgressDialog() {
        Log.d(getClass().getSimpleName(), "destroyProgressDialog()");
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.getDialog() != null && progressDialog.getDialog().isShowing()) {
            progressDialog.dismiss();
        }

    }

    /**
     * Starts the connector built in initNfc; its fixes arrive through setLocation. It is called
     * before each tag task is launched.
     */
    public void connectLocation(){
        locationConnector.connect();
    }

    /**
     * Displays the progress dialog that waits for the key to be presented.
     */
    public void showReadInfoDialog() {

        // Cancelable by touching outside; the cancel listener is given this activity and
        // AuthStep.NONE, and max is 0.
        showProgressDialog(true, new CancelListener((ActivityCallbacks) activity,
                AuthState.AuthStep.NONE), activity.getResources().getString(R.string.progressDialog_title_evitoken),
                activity.getResources().getString(R.string.progressDialog_msg_evitoken), activity.getResources().getString(R.string.progress_waiting), 0);
    }


    /**
     * Selects the SOS step before showing the waiting dialog so the next known tag runs
     * WriteSosTask.
     */
    public void showSosDialog(){
        Log.d(getClass().getSimpleName(), "displayProgressInformationDialog()");
        onStateChanged(AuthState.AuthStep.SOS);
        showReadInfoDialog();

    }


    /**
     * Builds three menus, settings with five entries, logging with four and test with three, then
     * wires the logo. Colours come from theme attributes; typedValue is reused, so each colour is
     * read right after its own resolve call. Most entries start another activity; the info, SOS
     * and delete-user entries instead prepare a tag operation.
     */
    private void setupBoomMenus(){
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(R.attr.colorPrimaryDarkButton, typedValue, true);
        int backgroundDarkColor=typedValue.data;
        theme.resolveAttribute(R.attr.colorPrimaryButton, typedValue, true);
        int backgroundColor=typedValue.data;
        // findViewById needs the layout that onCreate sets before calling this method.
        BoomMenuButton settingsBoomButton = this.findViewById(R.id.bmb);
        assert settingsBoomButton != null;
        settingsBoomButton.setButtonEnum(ButtonEnum.Ham);
        settingsBoomButton.addBuilder(new HamButton.Builder()
                .normalColor(backgroundDarkColor)
                .highlightedColor(backgroundColor)
                .normalTextRes(R.string.ChangeDelaySleep)
                .imagePadding(new Rect(20, 20, 20, 20))
                .normalImageRes(R.drawable.ic_chrono_unique_key_white)
                .normalTextColor(Color.WHITE)
                .rippleEffect(false)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {

                        // The intent is started through this activity's startActivity, so building
                        // it with the application context needs no new-task flag.
                        Intent intent = new Intent(activity.getApplicationContext(), ChangePowerSleepActivity.class);
                        startActivity(intent);

                    }
                }));


        settingsBoomButton.addBuilder(new HamButton.Builder()
                .normalColor(backgroundDarkColor)
                .highlightedColor(backgroundColor)
                .normalTextRes(R.string.title_activity_change_pwd)
                .imagePadding(new Rect(30, 20, 20, 20))
                .normalImageRes(R.drawable.ic_add_account)
                .rippleEffect(false)

                .normalTextColor(Color.WHITE)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {


                        Intent intent = new Intent(activity.getApplicationContext(), ChangeAllPinActivity.class);
                        startActivity(intent);
                  }
                }));


        settingsBoomButton.addBuilder(new HamButton.Builder()
                .normalColor(backgroundDarkColor)
                .highlightedColor(backgroundColor)
                .normalTextRes(R.string.RecordIEMI)
                .imagePadding(new Rect(30, 20, 20, 20))
                .normalImageRes(R.drawable.ic_add_smartphone)
                .rippleEffect(false)
                .normalTextColor(Color.WHITE)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {


                        Intent intent = new Intent(activity.getApplicationContext(), ChangeIMEIActivity.class);
                        startActivity(intent);
                    }
                }));

        settingsBoomButton.addBuilder(new HamButton.Builder()
                .normalColor(backgroundDarkColor)
                .highlightedColor(backgroundColor)
                .normalTextRes(R.string.RecordName)
                .imagePadding(new Rect(20, 20, 20, 20))
                .normalImageRes(R.drawable.ic_create_white_24dp)
                .rippleEffect(false)
                .normalTextColor(Color.WHITE)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {


                        Intent intent = new Intent(activity.getApplicationContext(), ChangeNameActivity.class);
                        startActivity(intent);

                    }
                }));

        settingsBoomButton.addBuilder(new HamButton.Builder()
                .normalColor(backgroundDarkColor)
                .highlightedColor(backgroundColor)
                .normalTextRes(R.string.SecurityLevel)
                .imagePadding(new Rect(20, 20, 20, 20))
                .normalImageRes(R.drawable.ic_security_white_24dp)
                .rippleEffect(false)
                .normalTextColor(Color.WHITE)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {


                        Intent intent = new Intent(activity.getApplicationContext(), ChangeSecurityActivity.class);
                        startActivity(intent);
                    }
                }));



        // Logging menu: key list, phone list, event history, and a key information read.
        BoomMenuButton loggingBoomButton = this.findViewById(R.id.bmb1);
        loggingBoomButton.setButtonEnum(ButtonEnum.Ham);
        loggingBoomButton.addBuilder(new HamButton.Builder()
                .normalColor(backgroundDarkColor)
                .highlightedColor(backgroundColor)
                .normalTextRes(R.string.evikeyList)
                .imagePadding(new Rect(30, 20, 20, 20))
                .normalImageRes(R.drawable.ic_label_seach)
                .rippleEffect(false)
                .normalTextColor(Color.WHITE)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {

                        Intent intent = new Intent(activity.getApplicationContext(), DisplayListPairingKeyActivity.class);
                        startActivity(intent);

                    }
                }));



        loggingBoomButton.addBuilder(new HamButton.Builder()
                .normalColor(backgroundDarkColor)
                .highlightedColor(backgroundColor)
                .normalTextRes(R.string.title_activity_unlocking_log)
                .imagePadding(new Rect(20, 20, 20, 20))
                .normalImageRes(R.drawable.ic_event_available_white_24dp)
                .rippleEffect(false)
                .normalTextColor(Color.WHITE)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {


                        Intent intent = new Intent(activity.getApplicationContext(), DisplayListPhoneActivity.class);
                        startActivity(intent);


                    }
                }));


        loggingBoomButton.addBuilder(new HamButton.Builder()
                .normalColor(backgroundDarkColor)
                .highlightedColor(backgroundColor)
                .normalTextRes(R.string.title_activity_history)
                .imagePadding(new Rect(20, 20, 20, 20))
                .normalImageRes(R.drawable.ic_event_note_white_24dp)
                .rippleEffect(false)
                .normalTextColor(Color.WHITE)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {

                        Intent intent = new Intent(activity.getApplicationContext(), DisplayListEventsKeyActivity.class);
                        startActivity(intent);


                    }
                }));


        loggingBoomButton.addBuilder(new HamButton.Builder()
                .normalColor(backgroundDarkColor)
                .highlightedColor(backgroundColor)
                .normalTextRes(R.string.btEviInfo)
                .imagePadding(new Rect(20, 20, 20, 20))
                .normalImageRes(R.drawable.ic_info_white_24dp)
                .rippleEffect(false)
                .normalTextColor(Color.WHITE)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {
                      // The state is set before the dialog so the next tag is routed to
                      // DeviceInfoReader.
                      onStateChanged(AuthState.AuthStep.READ_INFO);
                      showReadInfoDialog();



                    }
                }));






        // Test menu: LED colour, SOS message and user deletion.
        BoomMenuButton testBoomButton = this.findViewById(R.id.bmb3);
        assert testBoomButton != null;
        testBoomButton.setButtonEnum(ButtonEnum.Ham);
        testBoomButton.addBuilder(new HamButton.Builder()
                .normalColor(backgroundDarkColor)
                .highlightedColor(backgroundColor)
                .normalTextRes(R.string.btColor)
                .subNormalTextRes(R.string.SelectColorLED)
                .imagePadding(new Rect(20, 20, 20, 20))
                .normalImageRes(R.drawable.ic_lightbulb_outline_white_24dp)
                .rippleEffect(false)
                .normalTextColor(Color.WHITE)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {
                        Intent intent = new Intent(activity.getApplicationContext(), ChangeColorActivity.class);
                        startActivity(intent);

                    }
                }));


        testBoomButton.addBuilder(new HamButton.Builder()
                .normalColor(backgroundDarkColor)
                .highlightedColor(backgroundColor)
                .normalTextRes(R.string.SOSmsg)
                .subNormalText(". . . - - - . . .")
                .imagePadding(new Rect(20, 20, 20, 20))
                .normalImageRes(R.drawable.ic_more_horiz_white_24dp)
                .rippleEffect(false)
                .normalTextColor(Color.WHITE)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {
                      showSosDialog();

                    }
                }));

        testBoomButton.addBuilder(new HamButton.Builder()
                .normalColor(backgroundDarkColor)
                .highlightedColor(backgroundColor)
                .normalTextRes(R.string.delete_user)
                .imagePadding(new Rect(20, 20, 20, 20))
                .normalImageRes(R.drawable.ic_delete_white_24dp)
                .rippleEffect(false)
                .normalTextColor(Color.WHITE)
                .listener(new OnBMClickListener() {
                    @Override
                    public void onBoomButtonClick(int index) {


                        // Set before the PIN dialog so that the later PIN step runs RemoveUserAccessTask.
                        // The logo's PIN dialog leaves this as NONE, which selects PinAuthenticationTask.
                        pendingAction = PendingAction.ERASE_USER;
                        final PinDialogFragment pinAuthDialog = new PinDialogFragment().newInstance((ActivityCallbacks) activity);
                        pinAuthDialog.show(getFragmentManager(), "PinAuthenticationDialog");
                    }
                }));


        // The logo opens the PIN dialog with pendingAction left unchanged.
        logoView = findViewById(R.id.IV_logo);
        logoView.setOnClickListener(pinClickListener);

        Log.d(TAG, "boom :" +settingsBoomButton.getBoomButtons());

    }



    /**
     * Sets up the location connector, the NFC adapter and the key store. nfcAdapter is null on
     * devices without NFC, which onPause and onResume check.
     */
    private void initNfc(){
        isConnecting=false;

        locationConnector = new LocationConnector(this, this);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        tagStore = new PairingKeyStore(this);
    }



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentUtils.attachActivity(this);
        ThemeManager.getInstance().applyTheme(this);

        // The layout must be set before setupBoomMenus looks up its views.
        setContentView(R.layout.activity_main_bis);

        // Assigned before the menus are built; their listeners and the dialogs use it.
        activity = this;
        setupBoomMenus();

         // locationConnector and tagStore must exist before any tag or menu action uses them.
         initNfc();
         // Asks for fine location and phone state at startup.
         requestPermissions();

    }

    /**
     * Offers to add a key; shown when an unknown tag is tapped while the step is NONE.
     */
    private void showFullKeyDialog() {
        final AddKeyDialog Dialog = new AddKeyDialog().newInstance((ActivityCallbacks) activity);
        Dialog.show(getFragmentManager(), "GetInformationFullKeyDialog");
    }


    private void requestPermissions() {
        final ArrayList<String> neededPermissions = new ArrayList<String>();
        permissionHelper = new PermissionRequester(this);


        neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        neededPermissions.add(Manifest.permission.READ_PHONE_STATE);
        // Request code 1 identifies this request in the permission callbacks.
        permissionHelper.request(neededPermissions, getResources().getString(R.string.Message_demand_permission), 1);
    }



    @Override
    protected void onNewIntent(final Intent intent) {

        super.onNewIntent(intent);
        // Tags are dropped while the step is WAITING.
        if (state == AuthState.AuthStep.WAITING) {
            return;
        }



        try {
            final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) {
                return;
            }
            // The previous tag id is only logged; it stays empty when no tag has been seen.
            String previousTag = "";
            if (dataDevice != null) {
                previousTag = PairingKey.toHex(dataDevice.getTag().getId());
            }




            Log.d(this.getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + previousTag);

            // The application object serves as the DataDevice; the new tag replaces the previous
            // one on it.
            dataDevice = (DataDevice) getApplication();
            dataDevice.setTag(tag);

            // Opens a card transport on the tag and asks DataDevice whether it is connected; if
            // not, the tag is ignored without a message.
            boolean connected =
                    DataDevice.isConnected(dataDevice, CardTransport.open(dataDevice.getTag(), dataDevice));
            if (!connected) {
                return;
            }

            Log.d(this.getClass().getSimpleName(), "Tag from intent: "
                    + PairingKey.toHex(tag.getId()) + "-- previous: " + previousTag);



                // Unknown keys are accepted only in the pairing step. For example, idle with an
                // unknown tag gives a warning and the add-key dialog; READ_INFO with an unknown
                // tag gives a warning, no dialog, and the step falls back to NONE. Every rejection
                // dismisses the progress dialog.
                if (!tagStore.hasKey(tag.getId()) && state!=AuthState.AuthStep.PAIRING_KEY) {
                    MessageToaster.warning(this, getResources().getString(R.string.MsgNoEvikey), Toast.LENGTH_SHORT).show();
                    dismissProgressDialog();
                    if(state == AuthState.AuthStep.NONE){

                        showFullKeyDialog();}
                    // Resetting to NONE also clears the pending bytes and pending action.
                    onStateChanged(AuthState.AuthStep.NONE);
                    return;
                }


                    Log.d(this.getClass().getSimpleName(), "newIntent status:  " + state);
                    // Each case starts location and dismisses the waiting dialog before launching
                    // its task; steps with no case here launch nothing.
                    switch (state) {


                        case NONE:

                            // With no pending operation, tapping a known key runs ImeiAuthenticationTask.
                            connectLocation();
                            dismissProgressDialog();
                            new ImeiAuthenticationTask(this).execute();

                            break;
                        case PAIRING_KEY:
                            connectLocation();
                            dismissProgressDialog();
                            // Uses the key bytes stored by setPairingKey.
                            new ReadKeyInfoTask(this, pairingKey).execute();
                            break;
                        case READ_INFO:
                            connectLocation();
                            dismissProgressDialog();
                            new DeviceInfoReader(this).execute();
                            break;

                        case PIN:
                            connectLocation();
                            dismissProgressDialog();
                            if(pendingAction == PendingAction.ERASE_USER ){
                                // Whichever task runs gets the PIN bytes, and the field is emptied
                                // as they are taken.
                                new RemoveUserAccessTask(this, takePendingBytes()).execute();

                            }else new PinAuthenticationTask(this, takePendingBytes()).execute();
                            // Reset so that a later PIN flow defaults to PinAuthenticationTask unless
                            // delete_user is chosen again.
                            pendingAction = PendingAction.NONE;


                            break;
                        case SOS:
                            connectLocation();
                            dismissProgressDialog();
                            new WriteSosTask(this).execute();
                            break;
                    }



        } catch (Exception e) {
            // Any exception while handling the tag shows a parse error and closes the dialog; the
            // step is left as it was, so the next tap repeats the same operation.
            MessageToaster.error(this, getResources().getString(R.string.remote_error_parsing), Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
        }
    }

    @Override
    protected void onPause() {
        // Foreground dispatch is turned off while paused; a null adapter means the device has no
        // NFC.
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);

        }


    }

    @Override
    protected void onResume() {
        Log.d(this.getClass().getSimpleName(), "onResume");
        super.onResume();
        // Single-top intent so a tag reaches this running instance through onNewIntent rather than
        // a new activity.
        final Intent resultIntent = new Intent(this, MainBisActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

        // Only ACTION_TAG_DISCOVERED is filtered, and no tech list is given.
        final IntentFilter[] filters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};


        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, null);


        }





    }



}
