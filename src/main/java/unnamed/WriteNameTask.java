/*
 * Writes a 24-byte name record to an NFC tag and, on success, renames the locally stored pairing
 * key for that tag to match. onPreExecute looks up the tag's four-byte pairing key, sets the
 * cancelled flag and builds the record from the PIN and up to 12 name characters. doInBackground
 * authenticates with that key and writes the record as six four-byte blocks, retrying each
 * exchange up to five times. onPostExecute dismisses the dialog, resets the auth state and shows a
 * toast chosen by the last reply, then updates the key store and the event log only when the write
 * succeeded.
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

public class WriteNameTask extends AsyncTask<Void, Integer, Void> {
    private static String TAG = "nf";
    private ActivityCallbacks activity;
    private DataDevice device;

    private Context context;

    private byte[] pin;
    /**
     * Only the first 12 chars reach the tag, while renameKey stores the full string on success.
     */
    private String name;

    /**
     * A full run reports 0 through 7: one preparation step, one auth step and six blocks, which
     * matches the maximum of 7 passed to the dialog.
     */
    private int progress;

    private byte command = 2;
    /**
     * After the run, null means cancelled or no reply, and a zero first byte means success;
     * showResult branches on exactly these cases.
     */
    private byte[] lastResponse;
    private byte[] cardKey = new byte[4];
    /**
     * Record layout: header in 0..3, PIN in 4..7, name in 8..19 and trailer in 20..23, sent as six
     * chunks of four bytes.
     */
    private byte[] blockData = new byte[24];

    /**
     * Decided in onPreExecute on the UI thread before doInBackground starts, then checked first in
     * writeBlocks.
     */
    private boolean cancelled;


    public WriteNameTask(ActivityCallbacks activity, byte[] pin, String name) {
        device = activity.getDataDevice();
        this.activity = activity;
        this.name = name;
        this.pin = pin;
        this.context = activity.getActivity().getApplicationContext();
    }

    /**
     * Chooses the outcome from lastResponse. Null gives the pass-key message, a zero first byte
     * gives success, and anything else gives the write error.
     */
    private void showResult() {
        Toast toast;
        if (lastResponse == null) {/// Auth error
            toast = MessageToaster.error(context, context.getString(R.string.NFCWritePassKey), Toast.LENGTH_SHORT);
        } else if (lastResponse[0] == 0x0) { // The write completed successfully
            toast = MessageToaster.success(context, context.getString(R.string.NFCWriteCompled), Toast.LENGTH_SHORT);
            // The success path shows its toast here and returns, so the shared show call at the
            // end runs only for the two error cases.
            toast.show();
            PairingKeyStore keyStore = new PairingKeyStore(activity.getActivity());
            // The local key entry is renamed only after every block was accepted, because any
            // failing block returns before the last reply can be zero.
            keyStore.renameKey(device.getTag().getId(), name);
            logResult();
            return;
        } else {
            if (lastResponse[0] == 1) {

            }
            toast = MessageToaster.error(context, context.getString(R.string.NFCWriteError), Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Stores a WRITE_NAME event with the tag ID and the activity's location.
     */
    private void logResult() {
        EventLogStore store = new EventLogStore(activity.getActivity());
        store.insertEvent(new EventEntry(device.getTag().getId(), EventEntry.WRITE_NAME, activity.getLocation()));
    }


    /**
     * Worker-thread step. If cancelled, it returns with lastResponse still null. Otherwise it
     * authenticates, then writes chunks 0..5, and stops at the first one still failing after five
     * tries.
     */
    protected Void writeBlocks(Void... arg0) {

        if (cancelled) {
            return null;
        }

        //AUTH
        int i = 0;
        // Retries until the reply starts with 0, for at most five attempts; the fifth makes ++i
        // equal 5 and ends the loop.
        do {
            lastResponse = CardTransport.transmit(device.getTag(), command, cardKey, device);
            Log.d(TAG, "Answer : " + HexUtil.dumpHex(lastResponse));
        } while (++i < 5 && (lastResponse == null || lastResponse[0] != 0x0));

        // The value 4 is not read by reportProgress. Every call just moves the bar one step, and
        // this one also happens when authentication failed.
        publishProgress(4);

        if (lastResponse == null || lastResponse[0] != 0x0) { //Auth error
            return null;
        }


        // WRITE BLOCKS
        for (int v = 0; v < 6; v++) {
            // Each block gets a new command buffer whose second byte is raised by v, which sends
            // chunk v to the base address plus v.
            byte[] addressStart = ApduUtil.buildCommand("0060", device);
            addressStart[1] += v;

            // Chunk v copies bytes 4v..4v+3; for v = 2 these are bytes 8..11, the first four name
            // characters.
            byte[] dataToWrite = new byte[4];
            dataToWrite[0] = blockData[v * 4];
            dataToWrite[1] = blockData[v * 4 + 1];
            dataToWrite[2] = blockData[v * 4 + 2];
            dataToWrite[3] = blockData[v * 4 + 3];

            lastResponse = null;
            Log.d("TAG", " addressStart [ " + HexUtil.dumpHex(addressStart) + " ]  - dataToWrite [ " + HexUtil.dumpHex(dataToWrite) + " ] ");

            i = 0;
            do {
                lastResponse = CardTransport.transmit(device.getTag(), addressStart, dataToWrite, device);


            } while (++i < 5 && (lastResponse == null || lastResponse[0] != 0x0));

            // A failing block ends the run, and its reply is kept for showResult.
            if (lastResponse == null || lastResponse[0] != 0x0) {
                return null;
            }
            publishProgress(0);
        }


        return null;
    }

    /**
     * Runs on the UI thread from onPostExecute, tearing down the dialog and resetting the auth
     * state before the result is shown.
     */
    protected void finish(Void result) {
        activity.dismissProgressDialog();
        activity.onStateChanged(AuthState.AuthStep.NONE);
        showResult();

    }

    @Override
    protected void onPreExecute() {
        activity.dismissProgressDialog();
        PairingKeyStore keyStore = new PairingKeyStore(activity.getActivity());
        // The key is found by tag ID, so only a tag paired earlier has one.
        byte[] key = keyStore.findPairingKey(device.getTag().getId()).getKey();
        cancelled = key == null || key.length != 4;

        // Without a key the record is never built; writeBlocks will exit at once because cancelled
        // is already true.
        if (key == null) {
            return;
        }
        // Only a four-byte key is used. With any other key, or none, the write is cancelled and no
        // dialog is shown.
        if (key.length == 4) {
            cardKey = key;
            progress = 0;
            activity.showProgressDialog(false, null,
                    context.getResources().getString(R.string.progressDialog_title_write_name),
                    context.getResources().getString(R.string.progressDialog_msg_write_name),
                    context.getResources().getString(R.string.progress_writing), 7);

            // The length counts the bytes after the four-byte header: 24 − 4 = 20.
            blockData[0] = 20; //length
            blockData[1] = 1; //type
            blockData[2] = 0; //0
            blockData[3] = 14; //NAME

            // pin must hold at least four bytes.
            blockData[4] = pin[0];
            blockData[5] = pin[1];
            blockData[6] = pin[2];
            blockData[7] = pin[3];

            // Each char is cast to a byte, keeping only its low 8 bits. The name field is 12 bytes
            // (8..19), so only the first 12 chars are sent.
            for (int i = 0; i < name.length() && i < 12; i++) {
                blockData[i + 8] = (byte) name.charAt(i);
            }

            // For "Car" (3 chars), bytes 8..10 hold the letters and this loop runs 12 − 3 = 9
            // times to zero bytes 11..19.
            if (name.length() < 12) { //  Filling the gap with zero
                for (int i = 0; i < (12 - name.length()); i++) {
                    blockData[i + 8 + name.length()] = 0x0;
                }
            }

            blockData[20] = 0x55;
            blockData[21] = 0x33;
            blockData[22] = 0x11;
            blockData[23] = 0x22;

            Log.d(TAG, HexUtil.dumpHex(blockData));
            // The bar shows 0 and the counter becomes 1 before any tag I/O.
            activity.updateProgress(progress++);
        }
    }

    /**
     * Called on the UI thread for each publishProgress. The values passed in are not used, and
     * each call advances the bar by one.
     */
    protected void reportProgress(Integer... values) {
        super.onProgressUpdate(values);
        activity.updateProgress(progress++);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        return writeBlocks(arg0);
    }

    @Override
    protected void onPostExecute(Void result) {
        finish(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }
}
