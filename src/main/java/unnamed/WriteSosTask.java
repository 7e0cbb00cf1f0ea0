/*
 * Authenticates to an NFC device with its stored pairing key and writes a fixed 24-byte SOS block
 * as six 4-byte writes. It records a write event locally only when every write succeeds.
 * onPreExecute looks up the key, fills sosData and opens a 7-step dialog. writeData runs in the
 * background, retries authentication and each chunk up to five times, and stops at the first chunk
 * that still fails. onWriteFinished closes the dialog, and showWriteResult picks the toast from
 * the last reply.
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
 * Writes the SOS data block to the device in 4-byte chunks.
 */
public class WriteSosTask extends AsyncTask<Void, Integer, Void> {

    private DataDevice dataDevice;

    private byte[] result;
    private byte commandCode= 2;
    private byte[] pairingKey=new byte[4];
    /**
     * Filled in onPreExecute and read in 4-byte chunks by writeData, so its length must stay six
     * times four.
     */
    byte[] sosData =new byte[24];


    private byte[] key;
    /**
     * When set, writeData sends nothing, result stays null and the pass-key error is shown.
     */
    private boolean cancelled;

    private static String TAG="no";

    private ActivityCallbacks activity;
    private Context context;
    private int progress ;

    public WriteSosTask( ActivityCallbacks activity) {
        dataDevice = activity.getDataDevice() ;
        this.activity = activity;
        this.context = activity.getActivity().getApplicationContext();
    }



    private void showWriteResult() {
        Toast toast;
        // Null means the task was cancelled or got no reply at all. Status 0 can only remain once
        // authentication and all six chunk writes succeeded, because writeData returns at the
        // first failure.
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
     * Stores a write-SOS event with the tag id and the activity's location. It is called only on
     * success.
     */
    private void saveWriteLog() {
        EventLogStore logStore = new EventLogStore(activity.getActivity());
        EventEntry event = new EventEntry(dataDevice.getTag().getId(),
                                            EventEntry.EVENT_WRITE_SOS,
                                            activity.getLocation());
        logStore.insertEvent(event);
    }


    protected Void writeData(Void... args) {
        if (cancelled) {
            return null;
        }
        int i=0;
        byte[] cmd;
        do {
            result = CardTransport.transmit(dataDevice.getTag(),commandCode,pairingKey,dataDevice);
            Log.d(TAG,"Answer : "+HexUtil.dumpHex(result));
        } while (++i < 5 && (result == null || result[0] != 0));

        // onProgressUpdate ignores the value, so this call just advances the dialog once, whether
        // or not authentication succeeded.
        publishProgress(4);
        if (result == null || result[0] != 0) {
            return null;
        }
        // Chunk j carries sosData[4j] to sosData[4j+3] and is sent with byte 1 of the command
        // raised by j. For j = 2, that is bytes 8 to 11 with byte 1 raised by 2.
        for(int j =0;j<6;j++) {
            cmd=ApduUtil.buildCommand("0060",dataDevice);
            cmd[1]+= j;
            byte[] dataToWrite = new byte[4];
            dataToWrite[0] = this.sosData[j * 4];
            dataToWrite[1] = this.sosData[(j * 4)+1];
            dataToWrite[2] = this.sosData[(j * 4)+2];
            dataToWrite[3] = this.sosData[(j * 4)+3];
            result=null;

            Log.d("TAG"," addressStart [ "+HexUtil.dumpHex(cmd)+" ]  - dataToWrite [ "+ HexUtil.dumpHex(dataToWrite)+" ] " );

            // Each chunk gets its own five attempts; a chunk that still fails ends the write, and
            // the chunks before it stay as sent.
            i = 0;
            do {
                result = CardTransport.transmit(dataDevice.getTag(), cmd, dataToWrite, dataDevice);

            } while (++i < 5 && (result == null || result[0] != 0));

            if (result == null || result[0] != 0) {
                return null;
            }

            // Counting the step in onPreExecute and the one after authentication, six chunks bring
            // the counter to 7, the dialog maximum.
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

        // The passed value is ignored; each call shows the counter and bumps it.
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

        activity.dismissProgressDialog();
        key = new PairingKeyStore(activity.getActivity()).findPairingKey(dataDevice.getTag().getId()) .getKey();
        cancelled = key == null || key.length != 4;

        if (key == null)
            return;

        if (key.length == 4) {

            pairingKey = key;
            // Reset so the dialog starts at 0.
            progress=0;
            activity.showProgressDialog(true ,new CancelListener(activity, AuthState.AuthStep.NONE),
                    context.getResources().getString(R. string.SOSmsg),
                    ". . . - - - . . .",
                    context.getResources().getString(R.string.progress_writing),
                    7);

            // Header bytes 0 to 3, then sixteen zero bytes, then four trailer bytes, in the order
            // the six chunks send them.
            sosData[0]=0x14;
            sosData[1]=0x01;
            sosData[2] =0x00;
            sosData[3] =0x17;

            for (int k=4;k<20;k++)
                sosData[k]=0x00;

            sosData[20] =0x55;
            sosData[21] =0x33;
            sosData[22] =0x11;
            sosData[23] =0x22;


            Log.d(TAG,HexUtil.dumpHex( sosData));
            activity.updateProgress(progress++);
        }
    }
}
