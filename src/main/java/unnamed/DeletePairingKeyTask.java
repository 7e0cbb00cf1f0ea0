/*
 * Deletes a 4-byte pairing key from an NFC card in the background and reports the outcome on
 * screen. The constructor stores the key bytes. onPreExecute, on the UI thread, accepts only a
 * 4-byte key and opens a cancellable progress dialog; for any other length it sets the aborted
 * flag instead. doInBackground then sends command 0x02 with that key through CardTransport.
 * onPostExecute closes the dialog, resets the auth step to NONE and shows a toast, refreshing the
 * key list when the host is DisplayListPairingKeyActivity.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import fmt.NFC.CardTransport;
import fmt.NFC.DataDevice;
import fmt.evikey.R;
import fmt.evikey.activity.ActivityCallbacks;
import fmt.evikey.activity.DisplayListPairingKeyActivity;

public class DeletePairingKeyTask extends AsyncTask<Void, Void, Void> {

    private static String TAG = "nj";

    private ActivityCallbacks activity;
    private Context context;
    private DataDevice device;
    private boolean aborted;
    private byte[] pairingKey;

    private byte commandCode;

    /**
     * Counter pushed to the progress dialog; it is post-incremented on each update, so the first
     * value shown is 0.
     */
    private int progress;
    private byte[] keyBytes;
    /**
     * Last card answer; byte 0 is the status code read by showResult, and it stays null when no
     * answer was obtained.
     */
    private byte[] result;


    public DeletePairingKeyTask(ActivityCallbacks activity, DataDevice dataCardDevice, byte[] keyBytes) {

        this.commandCode = 0x02;
        this.pairingKey = new byte[4];
        this.device = dataCardDevice;
        this.keyBytes = keyBytes;
        this.activity = activity;
        // The application context serves the toasts and string lookups made after the task
        // finishes.
        this.context = activity.getActivity().getApplicationContext();
    }


    private void showResult() {
        // -1 is kept when there is no answer, which falls through to the error toast.
        byte resultNr = -1;
        if (result != null) {
            resultNr = this.result[0];

            if (resultNr == 0x0) {
                MessageToaster.success(this.context, context.getString(R.string.success_Delete_key), Toast.LENGTH_SHORT).show();

                if(activity.getActivity() instanceof DisplayListPairingKeyActivity)
                {
                    // The tag ID chooses which card's keys the list reloads.
                    Log.d(TAG, "DisplayListPairingKeyActivity : " + HexUtil.dumpHex(this.device.getTag().getId()) );
                    ((DisplayListPairingKeyActivity) activity.getActivity()).refreshKeys(this.device.getTag().getId());
                }
                return;
            } else if (resultNr == 0x01) {
                ;
            }
        }
        // Any missing or non-zero answer is reported as a failed operation
        MessageToaster.error(this.context, context.getString(R.string.key_invalided_operation_aborted), Toast.LENGTH_SHORT).show();
    }


    /**
     * Runs on the worker thread. If onPreExecute rejected the key, it returns before touching the
     * card; result then stays null and showResult reports the error.
     */
    protected Void runCommandLoop(Void... params) {
        int nrTries = 0;
        if (this.aborted) {
            return null;
        }
        // Retry the delete command up to 5 times until the card answers with 0
        do {
            this.result = CardTransport.transmit(this.device.getTag(),
                    this.commandCode,
                    this.pairingKey, this.device);
            Log.d(TAG, "Answer : " + HexUtil.dumpHex(this.result));
            nrTries++;
        } while ((nrTries < 5) && (this.result == null || 0 != this.result[0]));
        // Published whether or not the delete succeeded, so the bar always advances one step.
        publishProgress();
        return null;
    }


    /**
     * Runs on the UI thread after the loop; the dialog is closed before the toast appears.
     */
    protected void finishTask(Void param) {
        this.activity.dismissProgressDialog();
        this.activity.onStateChanged(AuthState.AuthStep.NONE);
        showResult();
    }

    protected void updateProgress(Void... values) {

        super.onProgressUpdate(values);
        // Example: onPreExecute shows 0, and this call shows 1 out of the dialog's maximum of 2.
        this.activity.updateProgress(this.progress++);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runCommandLoop(params);
    }

    @Override
    protected void onPostExecute(Void param) {
        finishTask(param);
    }

    @Override
    protected void onPreExecute() {

        this.activity.dismissProgressDialog();
        this.aborted = false;
        if (this.keyBytes == null) {
            return;
        }
        // Only a 4-byte key is sent; any other length sets aborted so that runCommandLoop skips
        // the card.
        if (this.keyBytes.length == 4) {

            this.pairingKey = this.keyBytes;
            // The last argument, 2, is the bar's maximum: one step at the start and one after the
            // card loop.
            this.activity.showProgressDialog(true, new CancelListener(this.activity, AuthState.AuthStep.NONE), this.context.getResources().getString(R.string.progressDialog_title_DeletePairingKey),
                    this.context.getResources().getString(R.string.progressDialog_msg_DeletePairingKey),
                    this.context.getResources().getString(R.string.progress_reading),
                    2);

            this.activity.updateProgress(this.progress++);
        } else {
            this.aborted = true;
        }
    }

    @Override
    protected void onProgressUpdate(Void[] values) {
        updateProgress(values);
    }
}
