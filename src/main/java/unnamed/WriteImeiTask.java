/*
 * Sends a 28-byte record to an NFC tag as seven four-byte block writes, after authenticating with
 * the pairing key stored for that tag; the record holds a slot byte, a four-byte PIN and the
 * device's Android ID. onPreExecute runs on the UI thread: it looks up the key, sets the cancelled
 * flag and fills blockData. doInBackground authenticates and writes the blocks, retrying each
 * exchange up to five times and keeping the latest tag reply in lastResponse. onPostExecute closes
 * the progress dialog, resets the auth state and picks a toast from lastResponse, logging an event
 * only on success.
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

public class WriteImeiTask extends AsyncTask<Void, Integer, Void> {

    private static String TAG = "ne";

    private ActivityCallbacks activity;
    private DataDevice device;
    private byte slot;
    private byte[] pin;
    private Context context;

    /**
     * Counter behind the progress bar. onPreExecute bumps it once, and so does each published
     * update, so a full run reports 0 through 8. That matches the maximum of 8 given to
     * showProgressDialog: one preparation step, one auth step and seven blocks.
     */
    private int progress;

    private byte command = 2;
    /**
     * Reply to the most recent transmit, read by showResult after the run. Null means the run was
     * cancelled or no reply came, a zero first byte means the last step succeeded, and any other
     * first byte is an error.
     */
    private byte[] lastResponse;
    /**
     * Replaced by the stored four-byte pairing key in onPreExecute and sent together with command
     * in the authentication exchange.
     */
    private byte[] cardKey = new byte[4];
    /**
     * Record sent to the tag: header in bytes 0..3, PIN in 4..7, Android ID field in 8..23 and a
     * fixed trailer in 24..27, cut into seven four-byte chunks.
     */
    private byte[] blockData = new byte[28];

    /**
     * Set on the UI thread in onPreExecute and read in writeBlocks. AsyncTask runs onPreExecute
     * before doInBackground, so the value is settled before it is read.
     */
    private boolean cancelled;


    public WriteImeiTask(ActivityCallbacks activity, byte[] pin, byte slot) {
        this.activity = activity;
        this.device = activity.getDataDevice();
        this.slot = slot;
        this.pin = pin;
        this.context = activity.getActivity().getApplicationContext();
    }

    /**
     * Runs on the UI thread after the background work. A null reply shows the pass-key message,
     * whether the key was missing or no answer came. A zero first byte logs the event and shows
     * success, and any other value shows the write-error message.
     */
    private void showResult() {
        Toast toast;
        if (lastResponse == null) {
            toast = MessageToaster.error(context, context.getString(R.string.NFCWritePassKey), Toast.LENGTH_SHORT);
        } else if (lastResponse[0] == 0x0) { // The write completed successfully
            logResult();
            toast = MessageToaster.success(context, context.getString(R.string.NFCWriteCompled), Toast.LENGTH_SHORT);
        } else {
            if (lastResponse[0] == 1) {

            }
            toast = MessageToaster.error(context, context.getString(R.string.NFCWriteError), Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Stores a WRITE_IMEI event keyed by the tag ID, together with the activity's current
     * location.
     */
    private void logResult() {
        EventLogStore store = new EventLogStore(activity.getActivity());
        store.insertEvent(new EventEntry(device.getTag().getId(), EventEntry.WRITE_IMEI, activity.getLocation()));
    }

    /**
     * Runs on the worker thread. When cancelled it returns at once and lastResponse stays null.
     * Otherwise it authenticates, then writes chunks 0..6 in order, and the first exchange that
     * still fails after five tries ends the run.
     */
    protected Void writeBlocks(Void... arg0) {

        if (cancelled) {
            return null;
        }

        //AUTH
        int i = 0;
        // At most five attempts: after the fifth, ++i reaches 5 and the loop ends even if the
        // reply is still null or non-zero.
        do {
            lastResponse = CardTransport.transmit(device.getTag(), command, cardKey, device);
            Log.d(TAG, "Answer : " + HexUtil.dumpHex(lastResponse));
        } while (++i < 5 && (lastResponse == null || lastResponse[0] != 0));
        // reportProgress ignores the value 4 and only advances the counter. This step counts even
        // when authentication failed.
        publishProgress(4);

        if (lastResponse == null || lastResponse[0] != 0) { //Auth error
            return null;
        }

        for (int v = 0; v < 7; v++) {
            // A fresh command buffer is built for each block, and its second byte is raised by v,
            // so chunk v is sent to the base address plus v; for v = 3 that adds 3.
            byte[] addressStart = ApduUtil.buildCommand("0060", device);
            addressStart[1] += v;

            // Chunk v takes blockData[4v..4v+3]; for example, v = 6 takes bytes 24..27, the
            // trailer.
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


            } while (++i < 5 && (lastResponse == null || lastResponse[0] != 0));


            // The run ends at the first block that fails. No earlier block is rewritten or undone.
            if (lastResponse == null || lastResponse[0] != 0) { //write blocks
                return null;
            }
            publishProgress(0);
        }


        return null;
    }

    /**
     * Called from onPostExecute on the UI thread. The dialog is dismissed and the auth state reset
     * before the toast appears.
     */
    protected void finish(Void result) {
        activity.dismissProgressDialog();
        activity.onStateChanged(AuthState.AuthStep.NONE);
        showResult();
    }

    @Override
    protected void onPreExecute() {
        // Clears any dialog left over before this task's own dialog is shown.
        activity.dismissProgressDialog();
        // The lookup uses the tag's ID, so a key must have been stored for this exact tag.
        byte[] key = new PairingKeyStore(activity.getActivity()).findPairingKey(device.getTag().getId()).getKey();
        cancelled = key == null || key.length != 4;

        // With no key, blockData stays unfilled; writeBlocks then returns at once because
        // cancelled is true.
        if (key == null) {
            return;
        }
        // Only a four-byte key is used. With any other key, or none, the write is cancelled and no
        // dialog is shown.
        if (key.length == 4) {
            cardKey = key;
            progress = 0;
            activity.showProgressDialog(false, null, context.getResources().getString(R.string.progressDialog_title_write_imei),
                    context.getResources().getString(R.string.progressDialog_msg_write_imei),
                    context.getResources().getString(R.string.progress_writing), 8);
            // The length byte counts the bytes after the four-byte header: 28 − 4 = 24 = 0x18.
            blockData[0] = 0x18; //length
            blockData[1] = 1; //type
            blockData[2] = 0; //0
            blockData[3] = slot; //IMEI TYPE

            // pin must hold at least four bytes.
            blockData[4] = pin[0];
            blockData[5] = pin[1];
            blockData[6] = pin[2];
            blockData[7] = pin[3];

            // The ID is copied from byte 8. With an 8-byte ID, bytes 8..15 get the ID and the
            // padding loop below sets 16..23 to 0x20, so an ID of up to 16 bytes gives a full
            // 16-byte field.
            byte[] androidId = DeviceId.getAndroidId(context);
            Log.d(TAG, HexUtil.dumpHex(androidId));
            for (int i = 0; i < androidId.length; i++) {
                blockData[i + 8] = androidId[i];
            }

            if (androidId.length < 16) {
                for (int i = androidId.length; i < 16; i++) {
                    blockData[i + 8] = 0x20;
                }
            }


            // The same four-byte trailer ends the records of the name, PIN, security and standby
            // tasks.
            blockData[24] = 0x55;
            blockData[25] = 0x33;
            blockData[26] = 0x11;
            blockData[27] = 0x22;

            Log.d(TAG, HexUtil.dumpHex(blockData));
            // First progress step: 0 is shown and the counter moves to 1.
            activity.updateProgress(progress++);
        }
    }

    /**
     * Runs on the UI thread for each publishProgress. The published value is not used; the local
     * counter drives the bar.
     */
    protected void reportProgress(Integer... values) {
        super.onProgressUpdate(values);
        activity.updateProgress(progress++);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Worker-thread entry. All tag I/O in this class happens through writeBlocks, off the UI
        // thread.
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
