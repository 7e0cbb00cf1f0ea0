/*
 * Runs the user-access removal write as an AsyncTask, in the same phases as the PIN write.
 * onPreExecute loads the pairing key for the tag id, fills pinData and shows a 4-step dialog.
 * writeData authenticates and writes three chunks in the background. onPostExecute closes the
 * dialog, sets the auth step to NONE and shows a toast from result. The header's fourth byte is
 * 0x15 here, and success is logged as EVENT_REMOVE_USER_ACCESS. The fields set in onPreExecute are
 * read by writeData, so that order is required.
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
 * Writes the 12-byte PIN block to the device as three 4-byte chunks after authenticating with the
 * stored pairing key.
 */
public class RemoveUserAccessTask extends AsyncTask<Void, Integer, Void> {

    private DataDevice dataDevice;

    /**
     * The last reply from the device, shared between writeData and showWriteResult. It is null
     * when nothing was sent or no reply came.
     */
    private byte[] result;
    /**
     * Command byte sent together with pairingKey in the authentication transmit.
     */
    private byte commandCode=2;
    private byte[] pairingKey=new byte[4];
    byte[] pinData=new byte[12];

    private byte[] pin;
    private byte[] key;
    /**
     * True when the stored key is missing or not 4 bytes long; writeData then returns at once.
     */
    private boolean cancelled;

    private static String TAG="nn";

    private ActivityCallbacks activity;
    private Context context;
    /**
     * Starts at 0 and is raised after every updateProgress call.
     */
    private int progress ;

    public RemoveUserAccessTask(ActivityCallbacks activity, byte[] pin) {
        Log.d(TAG,"RemoveUserAccessTask  " );
        dataDevice = activity.getDataDevice() ;
        this.pin = pin;
        this.activity = activity;
        this.context = activity.getActivity().getApplicationContext();
    }



    private void showWriteResult() {
        Toast toast;
        // A null result means writeData returned before transmitting anything. A zero first byte
        // is the only success, and the only path that records a log entry.
        if (result==null) {
            toast = MessageToaster.error(context, context.getString(R.string.NFCWritePassKey), Toast.LENGTH_SHORT);
        }
        else if (result[0]==0) {
            saveWriteLog();
            toast= MessageToaster.success(context, context.getString(R.string.NFCWriteCompled), Toast.LENGTH_SHORT);
        }
        else if (result[0]==1) {
            toast = MessageToaster.error(context, context.getString(R.string.NFCWriteError), Toast.LENGTH_SHORT);
        }
        else {
            toast = MessageToaster.error(context, context.getString(R.string.NFCWriteError), Toast.LENGTH_SHORT);
        }
        toast.show();
    }
    /**
     * Called from onPostExecute, so the insert runs on the UI thread. The entry holds the tag id,
     * the event type and the activity's location.
     */
    private void saveWriteLog() {
        EventLogStore logStore = new EventLogStore(activity.getActivity());
            EventEntry event = new EventEntry(dataDevice.getTag().getId(),
                                            EventEntry.EVENT_REMOVE_USER_ACCESS,
                    activity.getLocation());
        logStore.insertEvent(event);
    }


    protected Void writeData(Void... args) {

        if (cancelled) {
            return null;
        }

        int i=0;
        byte[] cmd;

        // Authentication is tried up to five times and stops at the first reply whose first byte
        // is 0.
        do {
            result = CardTransport.transmit(dataDevice.getTag(),commandCode,pairingKey,dataDevice);

            Log.d(TAG,"Answer : "+HexUtil.dumpHex(result));
        } while (++i < 5 && (result == null || result[0] != 0));

        // Progress is published before the failure check, so the dialog moves once even when
        // authentication fails.
        publishProgress(0);
        if (result == null || result[0] != 0) {
            return null;
        }

        for(int j =0;j<3;j++) {

            // Rebuilt for every chunk, so adding j to byte 1 starts from the base address each
            // time.
            cmd=ApduUtil.buildCommand("0060",dataDevice);

            // Chunk j goes to the base address plus j in byte 1, so the three chunks land at
            // consecutive addresses.
            cmd[1]+= j;
            byte[] dataToWrite = new byte[4];
            dataToWrite[0] = this.pinData[j * 4];
            dataToWrite[1] = this.pinData[(j * 4)+1];
            dataToWrite[2] = this.pinData[(j * 4)+2];
            dataToWrite[3] = this.pinData[(j * 4)+3];
            result=null;

            Log.d("TAG"," addressStart [ "+HexUtil.dumpHex(cmd)+" ]" );

            // i still holds the count from the authentication loop and must be reset, or a chunk
            // would get fewer tries.
            i = 0;
            // Each chunk is retried up to five times. A chunk that still fails aborts the rest,
            // and the chunks already written stay on the device.
            do {
                result = CardTransport.transmit(dataDevice.getTag(), cmd, dataToWrite, dataDevice);

            } while (++i < 5 && (result == null || result[0] != 0));

            if (result == null || result[0] != 0) {
                return null;
            }

            publishProgress(0);

        }
        return null;
    }


    protected void onWriteFinished(Void resultKey) {

        activity.dismissProgressDialog();
        activity.onStateChanged(AuthState.AuthStep.NONE);
        showWriteResult();
    }

    @Override
    protected void onProgressUpdate(Integer... args) {
        super.onProgressUpdate(args);

        // The counter goes 0 in onPreExecute, 1 after authentication, then 2 to 4 for the chunks,
        // which matches the dialog maximum of 4.
        activity.updateProgress(progress++);
    }


    @Override
    protected Void doInBackground(Void... args) {
        return writeData(args);
    }


    @Override
    protected void onPostExecute(Void data) {
        // data is always null because writeData only returns null. showWriteResult reads result
        // instead.
        onWriteFinished(data);
    }

    @Override
    protected void onPreExecute() {
        activity.dismissProgressDialog();
        key = new PairingKeyStore(activity.getActivity()).findPairingKey(dataDevice.getTag().getId()) .getKey();
        // A null key returns before the dialog and pinData are set up. writeData sees cancelled,
        // result stays null, and the pass-key error toast shows.
        cancelled = key == null || key.length != 4;
        if (key == null)
            return;



        if (key.length == 4) {
            // pairingKey now refers to the stored key's array.
            pairingKey = key;
            // The dialog cannot be cancelled here, unlike the read and SOS tasks.
            activity.showProgressDialog(false,null,
                    context.getResources().getString(R.string.progressDialog_title_write_pin),
                    context.getResources().getString(R.string.progressDialog_msg_write_pin),
                    context.getResources().getString(R.string.progress_writing),
                    4);

            // Layout: 4 header bytes, then the first 4 bytes of pin, then 4 trailer bytes. pin
            // must hold at least 4 bytes, and any bytes beyond the fourth are ignored. The block
            // is filled only when the key is valid.
            pinData[0]=0x08;
            pinData[1]=0x01;
            pinData[2] =0x00;
            pinData[3] =0x15;

            pinData[4] =pin[0];
            pinData[5] =pin[1];
            pinData[6] =pin[2];
            pinData[7] =pin[3];

            pinData[8] =0x55;
            pinData[9] =0x33;
            pinData[10] =0x11;
            pinData[11] =0x22;


            activity.updateProgress(progress++);
        }
    }
}
