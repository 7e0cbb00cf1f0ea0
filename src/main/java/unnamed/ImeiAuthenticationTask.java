/*
 * onPreExecute loads the stored pairing key for the tag's id. When the key is 4 bytes and this
 * phone's identifier is at least 14 bytes, it builds a 24-byte block: a fixed header, the
 * identifier padded with spaces, and a fixed trailer. doInBackground authenticates with that key,
 * then writes the block as six 4-byte chunks, each retried up to five times, stepping the progress
 * bar once per chunk. onPostExecute closes the dialog, returns the screen to NONE and shows a
 * toast based on the last reply, logging the event only on success.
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
 * Writes the device identifier to the key in 4-byte chunks.
 */
public class ImeiAuthenticationTask extends AsyncTask<Void, Integer, Void> {

    private DataDevice dataDevice;

    /**
     * The last reply seen. It holds the authentication reply if authentication failed, otherwise
     * the last chunk's reply. It stays null when writeData returns early because the task was
     * cancelled.
     */
    private byte[] result;
    private byte commandCode= 2;
    /**
     * Replaced in onPreExecute by the stored key, but only when that key is exactly 4 bytes.
     */
    private byte[] pairingKey=new byte[4];
    /**
     * Six 4-byte chunks: header in bytes 0-3, identifier and padding in 4-19, trailer in 20-23.
     */
    byte[] imeiData=new byte[24];


    private byte[] key;
    /**
     * Set on the UI thread in onPreExecute and read in doInBackground. When true, nothing is
     * transmitted.
     */
    private boolean cancelled;

    private static String TAG="nq";

    private ActivityCallbacks activity;
    private Context context;
    /**
     * Step counter passed to updateProgress. It is post-incremented, so each update sends the
     * current count and then advances.
     */
    private int progress ;

    public ImeiAuthenticationTask(ActivityCallbacks activity) {
        dataDevice = activity.getDataDevice() ;
        this.activity = activity;
        this.context = activity.getActivity().getApplicationContext();
    }



    private void showWriteResult() {
        Toast toast;
        // A null result means the identifier was rejected or missing, so nothing was transmitted.
        // A zero first byte is the only success, and the only path that records a log entry.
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
    private void saveWriteLog() {
        EventLogStore logStore = new EventLogStore(activity.getActivity());
        // Records the tag's id and whatever location the activity holds at that moment, which may
        // be null.
        EventEntry event = new EventEntry(dataDevice.getTag().getId(),
                                            EventEntry.EVENT_WRITE_IMEI,
                                            activity.getLocation());
        logStore.insertEvent(event);
    }


    protected Void writeData(Void... args) {
        if (cancelled) {
            return null;
        }
        // Counts authentication attempts; it is reset below and reused for each chunk's retries.
        int i=0;
        byte[] cmd;
        // Authentication is tried up to five times and stops at the first reply whose first byte
        // is 0.
        do {
            result = CardTransport.transmit(dataDevice.getTag(),commandCode,pairingKey,dataDevice);
            Log.d(TAG,"Answer : "+HexUtil.dumpHex(result));
        } while (++i < 5 && (result == null || result[0] != 0));

        // The argument is ignored by this class's override, so this only steps the bar once.
        publishProgress(4);
        if (result == null || result[0] != 0) {
            return null;
        }
        // Example: for j = 2, bytes 8 to 11 are sent to the base address plus 2.
        for(int j =0;j<6;j++) {
            cmd=ApduUtil.buildCommand("0060",dataDevice);
            // Chunk j goes to the base address plus j in byte 1, so the six chunks land at
            // consecutive addresses.
            cmd[1]+= j;
            byte[] dataToWrite = new byte[4];
            dataToWrite[0] = this.imeiData[j * 4];
            dataToWrite[1] = this.imeiData[(j * 4)+1];
            dataToWrite[2] = this.imeiData[(j * 4)+2];
            dataToWrite[3] = this.imeiData[(j * 4)+3];
            result=null;

            Log.d("TAG"," addressStart [ "+HexUtil.dumpHex(cmd)+" ]  - dataToWrite [ "+ HexUtil.dumpHex(dataToWrite)+" ] " );

            i = 0;
            // Each chunk is retried up to five times. A chunk that still fails aborts the rest,
            // and the chunks already written stay on the device.
            do {
                result = CardTransport.transmit(dataDevice.getTag(), cmd, dataToWrite, dataDevice);

            } while (++i < 5 && (result == null || result[0] != 0));

            if (result == null || result[0] != 0) {
                return null;
            }

            // One progress step per chunk written. The value passed is ignored by
            // onProgressUpdate.
            publishProgress(0);

        }
        return null;
    }


    protected void onWriteFinished(Void resultKey) {

        // The dialog is closed before the state reset and the toast, however writeData ended.
        activity.dismissProgressDialog();
        activity.onStateChanged(AuthState.AuthStep.NONE);
        showWriteResult();
    }

    @Override
    protected void onProgressUpdate(Integer... args) {
        super.onProgressUpdate(args);

        activity.updateProgress(progress++);
    }


    @Override
    protected Void doInBackground(Void... args) {
        return writeData(args);
    }


    @Override
    protected void onPostExecute(Void data) {
        onWriteFinished(data);
    }

    @Override
    protected void onPreExecute() {

        // Closes any dialog left open by the previous step before this task opens its own.
        activity.dismissProgressDialog();
        key = new PairingKeyStore(activity.getActivity()).findPairingKey(dataDevice.getTag().getId()) .getKey();
        // Without a stored key, or with a key that is not 4 bytes long, the write is cancelled
        // and the block is not filled.
        cancelled = key == null || key.length != 4;
        if (key == null)
            return;



        // Only a key of exactly 4 bytes opens the progress dialog and builds the block.
        if (key.length == 4) {
            pairingKey = key;
            activity.showProgressDialog(false,null,
                    context.getResources().getString(R.string.progressDialog_title_write_imei),
                    context.getResources().getString(R.string.progressDialog_msg_write_imei),
                    context.getResources().getString(R.string.progress_writing),
                    7);

             imeiData[0]=0x14;
             imeiData[1]=0x01;
             imeiData[2] =0x00;
             imeiData[3] =0x01;

            // The identifier's length is checked below before any byte is copied.
            byte[] imei= DeviceId.getAndroidId(context);

            Log.d(TAG,HexUtil.dumpHex(imei));


            // The identifier must be at least 14 bytes long. If it is shorter or null, the task is
            // marked cancelled, writeData sends nothing and result stays null.
            if (imei!=null && imei.length>=14){
                cancelled=false;
                // The identifier starts at byte 4, right after the header.
                for (int k=0;k<imei.length;k++)
                    this.imeiData[k+4] =imei[k];


                // pad the identifier with spaces up to 16 bytes
                if(imei.length<16) {
                    // For example, a 14-byte identifier fills bytes 4-17, and spaces go into bytes
                    // 18 and 19.
                    for (int k = imei.length; k < 16; k++)
                        this.imeiData[k+4] =0x20;
                }
                // Fixed trailer bytes, the same in every block, written after the padded
                // identifier.
                imeiData[20] =0x55;
                imeiData[21] =0x33;
                imeiData[22] =0x11;
                imeiData[23] =0x22;
                Log.d(TAG,HexUtil.dumpHex( imeiData));
                activity.updateProgress(progress++);
            }
            else{
                cancelled=true;
            }
        }
    }
}
