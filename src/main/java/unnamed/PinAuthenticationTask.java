/*
 * Runs the PIN write as an AsyncTask. onPreExecute, on the UI thread, looks up the pairing key for
 * the tag id, fills the 12-byte data block and shows a progress dialog with 4 steps.
 * doInBackground runs writeCard, which authenticates with the key and then writes the blocks
 * through CardTransport. onPostExecute closes the dialog, sets the activity's auth step to NONE
 * and picks a toast from the last response. The fields key, data, cancelled and response carry
 * state between these phases, so onPreExecute must run before writeCard.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import fmt.NFC.ApduUtil;
import fmt.NFC.CardTransport;
import fmt.NFC.DataDevice;
import fmt.evikey.R;
import fmt.evikey.activity.ActivityCallbacks;

/**
 * Background task that presents the stored 4-byte pairing key to the tag, then writes 12 prepared
 * bytes as three 4-byte blocks. It reports progress and the outcome to the activity.
 */
public class PinAuthenticationTask extends AsyncTask {

	private static String TAG = "nr";
	private Context context;
	private ActivityCallbacks activity;
	private DataDevice device;
	/**
	 * Set in onPreExecute when the stored key is missing or not 4 bytes long. writeCard then sends
	 * nothing, response stays null, and the pass-key error toast is shown.
	 */
	private boolean cancelled;
	/**
	 * Running value given to updateProgress and raised after each call; onPreExecute uses 0.
	 */
	private int progress;
	private byte[] pinDigits;
	private byte[] storedKey;

	private byte keyType = 0x02;
	/**
	 * Replaced in onPreExecute by the stored 4-byte key, before any transmit can run.
	 */
	private byte[] key = new byte[4];

	/**
	 * The last reply from the tag. showResult reads it after the task ends; it is null when
	 * nothing was sent or no reply came.
	 */
	private byte[] response;
	byte[] data = new byte[12];

	public PinAuthenticationTask(ActivityCallbacks act, byte[] pinDigits) {
		device = act.getDataDevice();
		this.pinDigits = pinDigits;
		activity = act;
		context = act.getActivity().getApplicationContext();
	}

	private void showResult() {
	    Toast toast;
		// Only a first response byte of 0x00 counts as success. A null response or any other value
		// shows an error toast.
		if (response == null) {
            toast = MessageToaster.error(context, context.getString(R.string.NFCWritePassKey), Toast.LENGTH_SHORT);
        } else if (response[0] == 0x00) { //SUCCESS VALUE
			// Only a successful write is logged, so failures leave no event entry.
			logResult();
			toast = MessageToaster.success(context, context.getString(R.string.NFCWriteCompled), Toast.LENGTH_SHORT);
		} else if (response[0] == 0x01) {
			toast = MessageToaster.error(context, context.getString(R.string.NFCWriteError), Toast.LENGTH_SHORT);
		} else {
			toast = MessageToaster.error(context, context.getString(R.string.NFCWriteError), Toast.LENGTH_SHORT);
		}

		toast.show();
	}
	
	/**
	 * Logs a PIN-write event keyed by the tag id together with the activity's current location.
	 */
	private void logResult() {
		// Called from onPostExecute, so this database insert runs on the UI thread.
		EventLogStore db = new EventLogStore(activity.getActivity());
		EventEntry event = new EventEntry(device.getTag().getId(), EventEntry.EVENT_TYPE_PIN_WRITE, activity.getLocation());
		db.insertEvent(event);
	}
	
	/**
	 * Every card command is sent up to 5 times until the first response byte is 0x00. If it is
	 * still nonzero after the last try, the remaining writes are skipped.
	 */
	protected Void writeCard(Void... params) {
		if (cancelled)
			return null;
		int i = 0;
		do {
			// send the pairing key first
			response = CardTransport.transmit(device.getTag(), keyType, key, device);
			Log.d(TAG,"Answer : " + HexUtil.dumpHex(response));
		}  while ((++i < 5) && (response == null || response[0] != 0x00));

		// Progress is set once in onPreExecute, once here and once per block, so the values reach
		// 0..4, matching the dialog maximum of 4.
		publishProgress(0);

		// After five failed tries no block is written. response keeps the last failing reply, and
		// that reply picks the toast.
		if (response == null || response[0] != 0x00) {
			return null;
		}


		for (int j = 0; j < 3; j++) {
			// The command is rebuilt on every pass, so adding j always starts from the base
			// address instead of adding up.
			byte addressStart[] = ApduUtil.buildCommand("0060", device);
			// The second byte of the built command is raised by j, so the three writes go to
			// consecutive block addresses.
			addressStart[1] = (byte) (addressStart[1] + j);
			byte dataToWrite[] = new byte[4];

			// Block j carries data bytes 4j..4j+3. For j = 1 that is bytes 4..7, the PIN digits.
			dataToWrite[0] = data[0 + 4 * j];
			dataToWrite[1] = data[1 + 4 * j];
			dataToWrite[2] = data[2 + 4 * j];
			dataToWrite[3] = data[3 + 4 * j];
			response = null;

			Log.d("TAG", " addressStart [ " + HexUtil.dumpHex(addressStart) + " ]  - dataToWrite [ " + HexUtil.dumpHex(dataToWrite) + " ] ");
			int  k = 0;
			do {
				//Transmission to card
				response = CardTransport.transmit(device.getTag(),
						addressStart, dataToWrite, device);
			} while ((++k < 5) && (response == null || response[0] != 0x00));

			if (response == null || response[0] != 0x00) {
				return null;
			}
			publishProgress(0);
		}

		return null;
	}

	protected void onWriteFinished(Void result) {
		activity.dismissProgressDialog();

		activity.onStateChanged(AuthState.AuthStep.NONE);
		showResult();
	}

	/**
	 * The published value is ignored. The dialog gets the running counter, so every
	 * publishProgress call moves it on by exactly one.
	 */
	protected void publishWriteProgress(Integer... progress) {
		super.onProgressUpdate(progress);
		activity.updateProgress(this.progress++);
	}

	/**
	 * The raw AsyncTask passes Object parameters. They are not used, and writeCard is called with
	 * none.
	 */
	@Override
	protected Object doInBackground(Object[] params) {
		return writeCard();
	}

	@Override
	protected void onPostExecute(Object result) {
		// writeCard only returns null. The outcome comes from response, not from result.
		onWriteFinished((Void) result);
	}

	/**
	 * Runs on the UI thread before the background write. It fills key and data and shows the
	 * dialog.
	 */
	@Override
	protected void onPreExecute() {
		// Any dialog still open is closed first, so only this task's dialog shows.
		activity.dismissProgressDialog();

		// get pairing key from db
		storedKey = new PairingKeyStore(activity.getActivity()).findPairingKey(device.getTag().getId()).getKey();

		cancelled = storedKey == null || storedKey.length != 4;
		// With no stored key, or one that is not 4 bytes long, the write is cancelled and it
		// returns before the dialog is shown and before data is filled.
		if (storedKey == null) {
			return;
		}
		if (storedKey.length == 4) {

			// key now refers to the same array as storedKey.
			key = storedKey;

		} else {

			return;
		}

		activity.showProgressDialog(false, null,
				context.getResources().getString(
						R.string.progressDialog_title_write_pin),
				context.getResources().getString(
						R.string.progressDialog_msg_write_pin),
				context.getResources().getString(R.string.progress_writing), 4);
		// 12 bytes written as three 4-byte blocks: header, PIN digits, trailer

		data[0] = 0x08;
		data[1] = 0x01;
		data[2] = 0x00;
		data[3] = 0x00;
		// pinDigits must hold at least 4 bytes.
		data[4] = pinDigits[0];
		data[5] = pinDigits[1];
		data[6] = pinDigits[2];
		data[7] = pinDigits[3];
		data[8] = 0x55;
		data[9] = 0x33;
		data[10] = 0x11;
		data[11] = 0x22;

		Log.d(TAG, HexUtil.dumpHex(data));
		

		// The counter is 1 after this call, which is the value the update after authentication
		// shows.
		activity.updateProgress(progress++);

	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		// Every publishProgress call reaches this method on the UI thread.
		publishWriteProgress();
	}
}
