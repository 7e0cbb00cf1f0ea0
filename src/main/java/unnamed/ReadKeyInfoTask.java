/*
 * Authenticates with a caller-supplied pairing key, then reads the device's name and type, plus a
 * version value for type 3. It passes the name and type to the main screen to be saved with the
 * key. onPreExecute accepts only a 4-byte key and opens a 4-step dialog. readKeyInfo runs in the
 * background, filling deviceName, keyType and version and advancing the dialog after each
 * exchange. onReadFinished closes the dialog, and showReadResult reports from the last reply in
 * result.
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
import fmt.evikey.activity.MainBisActivity;

/**
 * Reads the device name, type and version once the pairing key is accepted.
 */
public class ReadKeyInfoTask extends AsyncTask<Void, Void, Void> {

    private DataDevice dataDevice;
    private byte[] key;
    /**
     * True unless onPreExecute received a 4-byte key; in that case readKeyInfo sends nothing and
     * the error toast follows.
     */
    private boolean cancelled;

    /**
     * Holds the last reply, and showReadResult judges the whole read by its status byte.
     */
    private byte[] result;
    private byte commandCode=2;
    private byte[] pairingKey=new byte[4];
    private String deviceName;
    private int keyType,version;

    private static String TAG="np";

    private ActivityCallbacks activity;
    private Context context;
    private int progress ;


    /**
     * The key is not looked up here; onPreExecute checks only its length.
     */
    public ReadKeyInfoTask(ActivityCallbacks activity, byte[] key) {

        this.dataDevice = activity.getDataDevice();
        this.key = key;
        this.activity = activity;
        this.context = activity.getActivity().getApplicationContext();
    }

    private void showReadResult() {
        if (result != null) {


            // The last reply comes from the type command, or from the version command for type 3,
            // so for type-3 devices the version reply's status alone decides success.
            if (result[0] == 0) {
                MessageToaster.success(context, context.getString(R.string. success_saving_key), Toast.LENGTH_SHORT).show();
                // Saving happens only when the main screen hosts the task; anywhere else a
                // successful read just shows the toast.
                if (activity.getActivity() instanceof MainBisActivity) {
                    Log.d(TAG, "MainBisActivity : " + HexUtil.dumpHex(dataDevice.getTag().getId()));

                    ((MainBisActivity) activity.getActivity()).writeRecord(dataDevice.getTag().getId(),
                            key,
                            deviceName,keyType);
                }
                return;
            } else if (result[0] == 1) {

            }
        }
        MessageToaster.error(context, context.getString(R.string.NFCWritePassKey), Toast.LENGTH_SHORT).show();
    }

    protected Void readKeyInfo(Void... args) {
        int i=0;
        if (cancelled) {
            return null;
        }

        // Makes up to five authentication attempts and stops at the first reply with status 0.
        do {
            result = CardTransport.transmit(dataDevice.getTag(), commandCode, pairingKey, dataDevice);

            Log.d(TAG, "Answer : " + HexUtil.dumpHex(result));
        } while (++i < 5 && (result == null || result[0] != 0));

        // Sent whether or not authentication succeeded. Each publishProgress() advances the dialog
        // by one step.
        publishProgress();

        if (result != null && result[0] == 0) {
            byte[] cmd;

            // The bytes after the status byte are the name, so a reply of only the status byte
            // gives an empty name.
            cmd = ApduUtil.buildCommand("0046", dataDevice);
            result = CardTransport.transmit(dataDevice.getTag(), cmd, (byte)3, dataDevice);
            publishProgress();
            if (result == null || result[0] != 0)
                return null;
            else{
                // Each byte after the status byte becomes one char, so 0xE9 becomes U+00E9.
                String deviceName="";
                for (int j =1; j<result.length;j++) {
                    deviceName+=(char)(result[j] & 0xFF);
                }

                this.deviceName=deviceName;
            }

            cmd = ApduUtil.buildCommand("0049", dataDevice);
            result = CardTransport.transmit(dataDevice.getTag(), cmd, dataDevice);
            publishProgress();
            // Only a null reply stops here; a nonzero status still reaches keyType and the type
            // check.
            if (result == null)
                return null;

            // keyType takes byte 3 of the reply without checking its status byte, and this raw
            // value is what writeRecord receives.
            this.keyType=result[3];
            if (result[3]==3){

                cmd = ApduUtil.buildCommand("004A", dataDevice);
                result = CardTransport.transmit(dataDevice.getTag(), cmd, dataDevice);
                publishProgress();
                if (result == null)
                    return null;
                // version is set only when byte 3 equals 3, and otherwise keeps its previous
                // value.
                this.version=result[4];


            }
            }
        // Also reached when authentication failed. A type-3 read publishes five steps after the
        // one in onPreExecute.
        publishProgress();
        return null;

    }



    protected void onReadFinished(Void resultKey) {

        activity.dismissProgressDialog();
        activity.onStateChanged(AuthState.AuthStep.NONE);
        showReadResult();
    }

    /**
     * Ignores the values, shows the current counter and then bumps it.
     */
    protected void updateProgress(Void... progres) {
        super.onProgressUpdate(progres);
        activity.updateProgress(progress++);
    }

    @Override
    protected Void doInBackground(Void... args) {
        return readKeyInfo(args);
    }


    @Override
    protected void onPostExecute(Void key) {
        onReadFinished(key);
    }

    @Override
    protected void onPreExecute() {
        activity.dismissProgressDialog();
        // Starts as cancelled, so a null or wrong-length key leaves readKeyInfo to return at once.
        cancelled = true;
        if (key == null)
            return;

        if (key.length == 4) {
            cancelled = false;
            pairingKey = key;

            activity.showProgressDialog(true, new CancelListener(activity, AuthState.AuthStep.NONE),
                    context.getResources().getString(R.string.progressDialog_title_testPairingKey),
                    context.getResources().getString(R.string.progressDialog_msg_testPairingKey),
                    context.getResources().getString(R.string.progress_reading),
                    4);
            activity.updateProgress(progress++);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        updateProgress(values);
    }


}
