/*
 * Writes a 16-byte record carrying a PIN and a standby time to an NFC tag, as four four-byte block
 * writes after authenticating with the tag's stored pairing key. onPreExecute loads the key, sets
 * cancelled and builds the record, with the time converted by HexUtil.intToBytes. doInBackground
 * authenticates and sends the blocks, retrying each exchange up to five times and stopping at the
 * first block that still fails. onPostExecute dismisses the dialog, resets the auth state and
 * picks a toast from the last reply, logging a WRITE_STANDBY event on success.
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

public class WriteStandbyTask extends AsyncTask<Void, Integer, Void> {

    private static String TAG = "nh";

    private ActivityCallbacks activity;
    private DataDevice device;
    /**
     * Converted with HexUtil.intToBytes into bytes 8..11 of the record.
     */
    private int time;
    private byte[] pin;
    private Context context;

    /**
     * A full run reports 0 through 5: one preparation step, one auth step and four blocks,
     * matching the maximum of 5.
     */
    private int progress;

    private byte command = 2;
    /**
     * After the run, null means cancelled or no answer, and a zero first byte means success.
     */
    private byte[] lastResponse;
    private byte[] cardKey = new byte[4];
    /**
     * Layout: header in 0..3, PIN in 4..7, time in 8..11, trailer in 12..15.
     */
    private byte[] blockData = new byte[16];

    /**
     * Set on the UI thread in onPreExecute, which runs before doInBackground, and checked at the
     * top of writeBlocks.
     */
    private boolean cancelled;


    public WriteStandbyTask(ActivityCallbacks activity, byte[] pin, int standbyTime) {
        this.device = activity.getDataDevice();
        this.activity = activity;
        this.time = standbyTime;
        this.pin = pin;
        this.context = activity.getActivity().getApplicationContext();
    }

    /**
     * Runs on the UI thread after the write. Null shows the pass-key message, a zero first byte
     * logs and shows success, and any other first byte shows the write error.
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
     * Stores a WRITE_STANDBY event with the tag ID and the activity's location.
     */
    private void logResult() {
        EventLogStore store = new EventLogStore(activity.getActivity());
        store.insertEvent(new EventEntry(device.getTag().getId(), EventEntry.WRITE_STANDBY, activity.getLocation()));
    }

    /**
     * Worker-thread step. When cancelled it returns with lastResponse null. Otherwise it
     * authenticates, then writes chunks 0..3, ending at the first that still fails after five
     * tries.
     */
    protected Void writeBlocks(Void... arg0) {

        if (cancelled) {
            return null;
        }

        //AUTH
        int i = 0;
        // At most five attempts: the fifth brings ++i to 5, which ends the loop whatever the
        // reply.
        do {
            lastResponse = CardTransport.transmit(device.getTag(), command, cardKey, device);
            Log.d(TAG, "Answer : " + HexUtil.dumpHex(lastResponse));
        } while (++i < 5 && (lastResponse == null || lastResponse[0] != 0x0));
        // reportProgress ignores the 4 and only advances the counter, even when authentication
        // failed.
        publishProgress(4);

        if (lastResponse == null || lastResponse[0] != 0x0) { //Auth error
            return null;
        }


        //WRITE BLOCKS
        for (int v = 0; v < 4; v++) {

            // A fresh command buffer for each block, with its second byte raised by v, so chunk v
            // goes to the base address plus v.
            byte[] addressStart = ApduUtil.buildCommand("0060", device);
            addressStart[1] += v;

            // Chunk v holds bytes 4v..4v+3; v = 2 carries the four time bytes as one block.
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


            // A failing block ends the run, and its reply, or null, decides the toast.
            if (lastResponse == null || lastResponse[0] != 0x0) {
                return null;
            }
            publishProgress(0);
        }

        return null;
    }

    /**
     * Runs on the UI thread from onPostExecute. The dialog goes and the auth state is reset before
     * the toast.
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
        // Looked up by the tag's ID, so only a tag paired earlier has a key.
        byte[] key = keyStore.findPairingKey(device.getTag().getId()).getKey();
        cancelled = key == null || key.length != 4;

        // With no key the record is left unbuilt, and writeBlocks exits at once since cancelled is
        // true.
        if (key == null) {
            return;
        }
        // Only a four-byte key is used. With any other key, or none, the write is cancelled and no
        // dialog is shown.
        if (key.length == 4) {
            cardKey = key;
            progress = 0;
            activity.showProgressDialog(false, null,
                    context.getResources().getString(R.string.progressDialog_title_write_standby),
                    context.getResources().getString(R.string.progressDialog_msg_write_standby),
                    context.getResources().getString(R.string.progress_writing), 5);

            // The length counts the bytes after the four-byte header: 16 − 4 = 12 = 0xC.
            blockData[0] = 0xC;  //length
            blockData[1] = 1;  //type
            blockData[2] = 0x0; //0
            blockData[3] = 0x1A;  //STANDBY TYPE

            // pin must hold at least four bytes.
            blockData[4] = pin[0];
            blockData[5] = pin[1];
            blockData[6] = pin[2];
            blockData[7] = pin[3];

            // Only the first four bytes HexUtil.intToBytes returns are copied, so the time fills
            // exactly one block.
            byte[] b = HexUtil.intToBytes(time);
            blockData[8] = b[0];
            blockData[9] = b[1];
            blockData[10] = b[2];
            blockData[11] = b[3];

            blockData[12] = 0x55;
            blockData[13] = 0x33;
            blockData[14] = 0x11;
            blockData[15] = 0x22;


            Log.d(TAG, HexUtil.dumpHex(blockData));
            // First progress step: 0 is shown and the counter moves to 1.
            activity.updateProgress(progress++);
        }
    }

    /**
     * UI-thread handler for publishProgress. The values passed in are not used, and each call
     * moves the bar one step.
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
