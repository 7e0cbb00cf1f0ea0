/*
 * Writes a 24-byte record to an NFC tag holding a flag byte, two four-byte PIN values and, for
 * flag 0x13, an offset, as six four-byte block writes after authenticating with the tag's stored
 * pairing key. Both constructors hand off to setup, and the shorter one passes −1 as the offset.
 * onPreExecute loads the key, sets the cancelled flag and builds the record; doInBackground
 * authenticates and writes the blocks, retrying each exchange up to five times. onPostExecute
 * dismisses the dialog, resets the auth state and shows a toast from the last reply, logging an
 * event chosen by the flag only on success.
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

public class WritePinTask extends AsyncTask<Void, Integer, Void> {
    private static String TAG = "ng";
    private ActivityCallbacks activity;
    private DataDevice device;

    private Context context;

    private byte[] currentPin;
    /**
     * Placed in byte 3 of the record and also picks the logged event: 0x4, 0xB and 0x13 each have
     * their own event, and any other value logs 255.
     */
    private byte pinFlag;
    private byte[] pin;
    /**
     * Written into bytes 16..19 only when pinFlag is 0x13; it is −1 when the four-argument
     * constructor is used.
     */
    private int offset;

    /**
     * A full run reports 0 through 7: one preparation step, one auth step and six blocks, matching
     * the maximum of 7.
     */
    private int progress;

    private byte command = 2;
    /**
     * Null after the run means cancelled or no reply; otherwise its first byte tells success (0)
     * from error.
     */
    private byte[] lastResponse;
    private byte[] cardKey = new byte[4];
    /**
     * Layout: header in 0..3, currentPin in 4..7, pin in 8..11 and again reversed in 12..15,
     * offset field in 16..19, trailer in 20..23.
     */
    private byte[] blockData = new byte[24];

    /**
     * Set in onPreExecute, which AsyncTask runs on the UI thread before doInBackground, and read
     * first thing in writeBlocks.
     */
    private boolean cancelled;

    /**
     * Passes −1 as the offset, which is only sent when pinFlag is 0x13.
     */
    public WritePinTask(ActivityCallbacks activity, byte[] currentPin, byte pinFlag, byte[] pin) {
        setup(activity, currentPin, pinFlag, pin, -1);
    }

    public WritePinTask(ActivityCallbacks activity, byte[] currentPin, byte pinFlag, byte[] pin, int offset) {
        setup(activity, currentPin, pinFlag, pin, offset);
    }

    /**
     * Called after the background work on the UI thread. A null reply shows the pass-key message,
     * a zero first byte logs the event and shows success, and any other value shows the write
     * error.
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
     * The event depends on pinFlag; for example, 0xB logs WRITE_PIN_11.
     */
    private void logResult() {
        EventLogStore store = new EventLogStore(activity.getActivity());
        int event = 255;
        if (pinFlag == 0x4) {
            event = EventEntry.WRITE_PIN_4;
        } else if (pinFlag == 0xB) {
            event = EventEntry.WRITE_PIN_11;
        } else if (pinFlag == 0x13) {
            event = EventEntry.WRITE_PIN_19;
        }
        store.insertEvent(new EventEntry(device.getTag().getId(), event, activity.getLocation()));
    }

    /**
     * Worker-thread step. If cancelled, it returns with lastResponse null. Otherwise it
     * authenticates and then sends chunks 0..5 in order, ending at the first exchange that still
     * fails after five tries.
     */
    protected Void writeBlocks(Void... arg0) {

        if (cancelled) {
            return null;
        }

        //AUTH
        int i = 0;
        // Up to five attempts: the loop stops on a reply whose first byte is 0, or once ++i
        // reaches 5.
        do {
            lastResponse = CardTransport.transmit(device.getTag(), command, cardKey, device);
            Log.d(TAG, "Answer : " + HexUtil.dumpHex(lastResponse));
        } while (++i < 5 && (lastResponse == null || lastResponse[0] != 0x0));
        // The value 4 is ignored by reportProgress, which only advances the counter. The step
        // counts whether or not authentication worked.
        publishProgress(4);

        if (lastResponse == null || lastResponse[0] != 0x0) { //Auth error
            return null;
        }


        //WRITE BLOCKS
        for (int v = 0; v < 6; v++) {

            // A new command buffer per block, with its second byte raised by v, so chunk v goes to
            // the base address plus v.
            byte[] addressStart = ApduUtil.buildCommand("0060", device);
            addressStart[1] += v;

            // Chunk v takes bytes 4v..4v+3; for v = 3 this is bytes 12..15, the reversed copy of
            // pin.
            byte[] dataToWrite = new byte[4];
            dataToWrite[0] = blockData[v * 4];
            dataToWrite[1] = blockData[v * 4 + 1];
            dataToWrite[2] = blockData[v * 4 + 2];
            dataToWrite[3] = blockData[v * 4 + 3];

            lastResponse = null;

            // the block data holds the PIN, so only the address is logged
            Log.d(TAG, " addressStart [ " + HexUtil.dumpHex(addressStart) + " ] ");

            i = 0;
            do {
                lastResponse = CardTransport.transmit(device.getTag(), addressStart, dataToWrite, device);


            } while (++i < 5 && (lastResponse == null || lastResponse[0] != 0x0));

            // Check response status
            if (lastResponse == null || lastResponse[0] != 0) {
                // A null reply after five tries leads to the pass-key message, and a non-zero one
                // leads to the write error. Earlier blocks are left as written.
                return null;
            }
            publishProgress(0);
        }


        return null;
    }

    /**
     * Used by both constructors. It only stores the arguments and the application context, which
     * is used for strings and toasts.
     */
    void setup(ActivityCallbacks activity, byte[] currentPin, byte pinFlag, byte[] pin, int offset) {
        this.activity = activity;
        device = activity.getDataDevice();
        this.pinFlag = pinFlag;
        this.currentPin = currentPin;
        this.pin = pin;
        this.offset = offset;
        this.context = activity.getActivity().getApplicationContext();
    }

    /**
     * Runs on the UI thread from onPostExecute. The dialog is dismissed and the auth state reset
     * before the toast.
     */
    protected void finish(Void result) {
        activity.dismissProgressDialog();
        activity.onStateChanged(AuthState.AuthStep.NONE);
        showResult();
    }

    @Override
    protected void onPreExecute() {
        activity.dismissProgressDialog();
        // The key is looked up by this tag's ID.
        byte[] key = new PairingKeyStore(activity.getActivity()).findPairingKey(device.getTag().getId()).getKey();
        cancelled = key == null || key.length != 4;

        // With no key the record is never built, and writeBlocks returns straight away because
        // cancelled is true.
        if (key == null) {
            return;
        }
        // Only a four-byte key is used. With any other key, or none, the write is cancelled and no
        // dialog is shown.
        if (key.length == 4) {
            cardKey = key;
            progress = 0;
            activity.showProgressDialog(false, null,
                    context.getResources().getString(R.string.progressDialog_title_write_pin),
                    context.getResources().getString(R.string.progressDialog_msg_write_pin),
                    context.getResources().getString(R.string.progress_writing), 7);

            // The length byte counts the bytes after the header: 24 − 4 = 20.
            blockData[0] = 20; //length
            blockData[1] = 1; //type
            blockData[2] = 0; //0
            blockData[3] = pinFlag;

            // currentPin and pin must each hold at least four bytes.
            blockData[4] = currentPin[0];
            blockData[5] = currentPin[1];
            blockData[6] = currentPin[2];
            blockData[7] = currentPin[3];

            // pin goes in forward and then reversed. For bytes A B C D, bytes 8..15 read A B C D D
            // C B A.
            blockData[8] = pin[0];
            blockData[9] = pin[1];
            blockData[10] = pin[2];
            blockData[11] = pin[3];
            blockData[12] = pin[3];
            blockData[13] = pin[2];
            blockData[14] = pin[1];
            blockData[15] = pin[0];

            // Only flag 0x13 carries the offset, filled from the four bytes HexUtil.intToBytes
            // returns. Every other flag sends zeros here.
            if (pinFlag == 0x13) {
                byte[] b = HexUtil.intToBytes(offset);
                blockData[16] = b[0];
                blockData[17] = b[1];
                blockData[18] = b[2];
                blockData[19] = b[3];
            } else {
                blockData[16] = 0;
                blockData[17] = 0;
                blockData[18] = 0;
                blockData[19] = 0;
            }

            blockData[20] = 0x55;
            blockData[21] = 0x33;
            blockData[22] = 0x11;
            blockData[23] = 0x22;

            // First progress step, taken before any tag I/O.
            activity.updateProgress(progress++);
        }
    }

    /**
     * On the UI thread per publishProgress. The values passed in are not used, and the counter
     * alone moves the bar.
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
