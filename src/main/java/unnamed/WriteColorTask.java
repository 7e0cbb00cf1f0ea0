/*
 * Writes a 16-byte record holding a PIN and two colour bytes to an NFC tag, as four 4-byte block
 * writes after authenticating with the tag's stored 4-byte pairing key. onPreExecute looks up the
 * key and builds the record on the UI thread, and doInBackground authenticates and writes.
 * onPostExecute closes the progress dialog, resets the auth state and shows a toast chosen from
 * the last response. The response field is shared across these steps, and a response whose first
 * byte is 0 counts as success.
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
import unnamed.AuthState.AuthStep;

public class WriteColorTask extends AsyncTask<Void, Integer, Void> {
    private byte keyType = 2;
    private byte[] authKey = new byte[4];
    private byte colorByte1;
    private byte colorByte2;
    private byte[] pin;
    private static String TAG = "nd";
    byte[] block = new byte[16];
    /**
     * Holds the last tag reply. It stays null when the task was cancelled or no reply arrived, and
     * showResult reports that as a pass-key error.
     */
    private byte[] response;
    private DataDevice device;
    private ActivityCallbacks activity;
    private Context c;
    private int progress;
    private byte[] pairingKey;
    private boolean cancelled;

    public WriteColorTask(ActivityCallbacks activity, DataDevice device, byte[] pin, byte b1, byte b2) {
        this.device = device;
        this.activity = activity;
        this.colorByte1 = b1;
        this.colorByte2 = b2;
        this.pin = pin;
        c = activity.getActivity().getApplicationContext();
    }

    protected Void writeBlocks(Void[] params) {
        // Set in onPreExecute when no 4-byte pairing key exists; nothing is sent in that case.
        if (cancelled) {
            return null;
        }
        int count = 0;

        // 1. Get access / authenticate
        do {
            response = CardTransport.transmit(device.getTag(), keyType, authKey, device);
            Log.d(TAG, "Answer : " + HexUtil.dumpHex(response));
            count++;
        } while (count < 5 && (response == null || response[0] != 0));
        publishProgress(4);
        if (response == null || response[0] != 0) return null;

        // 2. Write 4 blocks
        for (int i = 0; i < 4; i++) {
            byte[] addressStart = ApduUtil.buildCommand("0060", device);
            // Adds the block index to byte 1 of the command, giving a different address for each
            // of the four writes.
            addressStart[1] += i;
            byte[] blockBytes = new byte[4];
            blockBytes[0] = this.block[i*4];
            blockBytes[1] = this.block[i*4+1];
            blockBytes[2] = this.block[i*4+2];
            blockBytes[3] = this.block[i*4+3];
            response = null;
            Log.d("TAG", " addressStart [ " + HexUtil.dumpHex(addressStart) + " ]  - dataToWrite [ " + HexUtil.dumpHex(blockBytes) + " ] ");
            count = 0;
            do {
                response = CardTransport.transmit(device.getTag(), addressStart, blockBytes, device);
                count++;
            } while (count < 5 && (response == null || response[0] != 0));
            if (response == null || response[0] != 0) return null;
            // Together with the update after authentication, this makes five updates, matching the
            // dialog maximum of 5.
            publishProgress(0);
        }
        return null;
    }

    protected void onWriteDone(Void result) {
        activity.dismissProgressDialog();
        activity.onStateChanged(AuthStep.NONE);
        showResult();
    }

    protected void onWriteProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        // The published value is ignored; each update just advances the counter, which
        // onPreExecute already moved to 1.
        activity.updateProgress(this.progress++);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return writeBlocks(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onWriteDone(result);
    }

    @Override
    protected void onPreExecute() {
        activity.dismissProgressDialog();
        pairingKey = new PairingKeyStore(activity.getActivity()).findPairingKey(device.getTag().getId()).getKey();
        // A missing or wrongly sized key marks the task cancelled, so writeBlocks sends nothing.
        cancelled = pairingKey == null || pairingKey.length != 4;

        if (pairingKey == null) return;

        if (pairingKey.length == 4) {
            authKey = pairingKey;
            progress = 0;
            activity.showProgressDialog(false, null,
                    c.getResources().getString(R.string.progressDialog_title_write_color),
                    c.getResources().getString(R.string.progressDialog_msg_write_color),
                    c.getResources().getString(R.string.progress_writing), 5);

            // Record layout: bytes 0 to 3 are a fixed header, 4 to 7 the PIN, 8 and 9 the colours,
            // 10 and 11 zero, and 12 to 15 fixed values. pin must hold at least four bytes.
            block[0] = 0x0C;
            block[1] = 1;
            block[2] = 0;
            block[3] = 2;
            block[4] = pin[0];
            block[5] = pin[1];
            block[6] = pin[2];
            block[7] = pin[3];
            block[8] = colorByte1;
            block[9] = colorByte2;
            block[10] = 0;
            block[11] = 0;
            block[12] = 0x55;
            block[13] = 0x33;
            block[14] = 0x11;
            block[15] = 0x22;
            Log.d(TAG, HexUtil.dumpHex(block));
            activity.updateProgress(progress++);
        }
    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
        onWriteProgress(values);
    }

    private void showResult() {
        Toast toast;
        // Null means no reply or a cancelled task. Only a first byte of 0 logs the event and
        // reports success; every other value shows the write error.
        if (response == null) {
            toast = MessageToaster.error(c,c.getString(R.string.NFCWritePassKey), Toast.LENGTH_SHORT);
        } else if (response[0] == 0) {
            logWrite();
            toast = MessageToaster.success(c,c.getString(R.string.NFCWriteCompled), Toast.LENGTH_SHORT);
        } else if (response[0] == 1 || response[0] == -1) {
            toast = MessageToaster.error(c,c.getString(R.string.NFCWriteError), Toast.LENGTH_SHORT);
        } else {
            toast = MessageToaster.error(c,c.getString(R.string.NFCWriteError), Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    private void logWrite() {
        new EventLogStore(activity.getActivity()).insertEvent(
                new EventEntry(device.getTag().getId(),
                        EventEntry.TYPE_COLOR_WRITE,
                        activity.getLocation()));
    }
}
