/*
 * Shows the phone's Settings.Secure ANDROID_ID in bold and lets the user choose one of three radio
 * slots to record it on a tapped NFC tag. The flow is the same as the color screen. Validate opens
 * the PIN dialog with this activity as its callbacks, and onStateChanged and setPendingBytes
 * record its progress. A known tag arriving in the PIN state calls writeImei, which consumes the
 * PIN and starts WriteImeiTask with the chosen slot byte. Foreground NFC dispatch runs only
 * between onResume and onPause.
 */
package fmt.evikey.activity;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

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
import unnamed.ThemeManager;
import unnamed.WriteImeiTask;

/**
 * User interface for modifying the IMEI of the Evikey.
 */
public class ChangeIMEIActivity extends AppCompatActivity implements ActivityCallbacks,
		LocationConnector.ConnectionListener {
	private AppCompatActivity hostActivity;
	private byte[] pendingPin;
	private DataDevice dataDevice;
	private Location lastLocation;
	private NfcAdapter nfcAdapter;
	private LocationConnector locationConnector;
	/**
	 * Looks up whether a tag id has a stored key; onNewIntent uses this to reject unknown tags.
	 */
	private PairingKeyStore evikeyChecker;
	private ProgressDialogFragment progressDialog;

	private TextView imeiText;
	private RadioButton radioLoc1;
	private RadioButton radioLoc2;
	private RadioButton radioLoc3;
	private Button validateButton;

	/**
	 * Must run after setContentView in onCreate, since initInteraction reads imeiText and
	 * validateButton.
	 */
	private void initViews() {
		imeiText = findViewById(R.id.TV_IMEI);
		radioLoc1 = findViewById(R.id.RB_loc_1);
		radioLoc2 = findViewById(R.id.RB_loc_2);
		radioLoc3 = findViewById(R.id.RB_loc_3);
		validateButton = findViewById(R.id.BT_Validate);
	}

	private void initInteraction() {
		locationConnector = new LocationConnector(this, this);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		evikeyChecker = new PairingKeyStore(this);

		// The value shown and labeled as the IMEI is ANDROID_ID. If it is null, the screen shows
		// an error and finishes before any listener is attached.
		String myImei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (myImei == null) {
			// hostActivity is already set by onCreate at this point, so its resources can be used
			// here.
			MessageToaster.error(hostActivity, hostActivity.getResources().getString(R.string.NoIEMIfound), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		String recordMyIemi = getResources().getString(R.string.RecordMyIEMI);
		// A leading space separates the id from the label. The bold span covers length + 1
		// characters, which is the space plus the whole id; for example, a 16-character id is
		// bolded over 0..17.
		String IMEI = " " + myImei.toUpperCase();
		imeiText.setText(recordMyIemi);

		SpannableStringBuilder spannableString = new SpannableStringBuilder(IMEI);
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, myImei.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // append keeps the bold span, so only the id part is bold and the label text stays normal.
        imeiText.append(spannableString);

		validateButton.setOnClickListener(pinClickListener);
	}

	/**
	 * Click listener to ask the user to enter a pin code.
	 */
	private View.OnClickListener pinClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PinDialogFragment.newInstance((ActivityCallbacks) hostActivity).show(getFragmentManager(), "PinAuthenticationDialog");
		}
	};

	/**
	 * Called only from onNewIntent in the PIN state, after connectLocation.
	 */
	private void writeImei() {
		dismissProgressDialog();

		// Maps the checked radio button to a slot byte: 0x07, 0x0C or 0x0D. If none is checked, -1
		// is cast to the byte 0xFF.
		int slot = -1;
		if (radioLoc1.isChecked()) {
			slot = 0x07;
		} else if (radioLoc2.isChecked()) {
			slot = 0x0C;
		} else if (radioLoc3.isChecked()) {
			slot = 0x0D;
		}

		// Consumes the pending PIN, so a later tap in the PIN state gets null.
		new WriteImeiTask(this, takePendingPin(), (byte) slot).execute();
	}

	@Override
	public AppCompatActivity getActivity() {
		return hostActivity;
	}

	@Override
	public DataDevice getDataDevice() {
		return dataDevice;
	}

	private AuthState.AuthStep status = AuthState.AuthStep.NONE;

	@Override
	public void onStateChanged(AuthState.AuthStep state) {
		// Going back to NONE drops the pending PIN as well as changing the state.
		status = state;
		if (state == AuthState.AuthStep.NONE) {
			setPendingBytes(null);
		}
	}

	@Override
	public void showProgressDialog(boolean cancelOnTouchOutside, DialogInterface.OnCancelListener cancelListener, String title, String message, String busyMessage, int max) {
		this.progressDialog = ProgressDialogFragment.newInstance(this, cancelOnTouchOutside, cancelListener, title,
				message,
				busyMessage,
				max);
		this.progressDialog.show(getFragmentManager(), "displayProgressDialog");
	}

	@Override
	public void dismissProgressDialog() {
		Log.d(this.getClass().getSimpleName(), "destroyProgressDialog()");
		// Returns when no dialog exists or it is not showing, so it can be called repeatedly.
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
		FragmentUtils.attachActivity(this);

		ThemeManager.getInstance().applyTheme(this);
		setContentView(R.layout.activity_change_imei);

		hostActivity = this;
		initViews();
		initInteraction();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Tags are ignored while the dialog state is WAITING.
		if (status == AuthState.AuthStep.WAITING) {
			return;
		}
		try {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tag == null) return; // Only handle tag intents

			String oldId = "";
			if (dataDevice != null) {
				oldId = PairingKey.toHex(dataDevice.getTag().getId());
			}
			Log.d(this.getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + oldId);
			// The tag is stored on the Application-wide DataDevice before the transport is opened
			// from it.
			dataDevice = ((DataDevice) getApplication());
			dataDevice.setTag(tag);

			// init
			CardTransport transport = CardTransport.open(dataDevice.getTag(), dataDevice);
			// A failed connection returns silently and keeps the state, allowing another tap.
			if (!DataDevice.isConnected(dataDevice, transport)) {
				return;
			}

			Log.d(this.getClass().getSimpleName(), "Tag from intent: " + PairingKey.toHex(tag.getId()) + "-- previous: " + oldId);
			// Unknown tags are refused unless the state is PAIRING_KEY; the state then resets to
			// NONE.
			if (!evikeyChecker.hasKey(tag.getId()) && status != AuthState.AuthStep.PAIRING_KEY) {
					MessageToaster.warning(this, getResources().getString(R.string.MsgNoEvikey), Toast.LENGTH_SHORT).show();
					this.dismissProgressDialog();
					status = AuthState.AuthStep.NONE;
				return;
			}
			Log.d(this.getClass().getSimpleName(), "newIntent status:  " + status);

			// Only PIN triggers a write; it requests a location connection first and then calls
			// writeImei.
			switch (status) {
				case NONE:
					break;
				case PIN:
					connectLocation();
					writeImei();
					break;
				default:
					break;

			}
		} catch (Exception e) {
			// Any failure while handling the tag shows the parse-error toast and closes the
			// dialog.
			MessageToaster.error(this, getResources().getString(R.string.remote_error_parsing), Toast.LENGTH_SHORT).show();
			this.dismissProgressDialog();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops foreground dispatch while paused; the null check covers devices without NFC.
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onResume() {
		Log.d(this.getClass().getSimpleName(), "onResume");
		super.onResume();
		// Single-top pending intent and an ACTION_TAG_DISCOVERED filter route tapped tags to
		// onNewIntent in this instance.
		Intent i = new Intent(this, ChangeIMEIActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		IntentFilter[] filters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, pi, filters, null);
		}
	}
}
