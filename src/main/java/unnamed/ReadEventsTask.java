/*
 * Reads the event history stored on an NFC device in the background and hands the parsed entries
 * to the event list screen. onPreExecute looks up the stored 4-byte pairing key for the tag,
 * creates the event list and opens a one-step dialog. readEvents then authenticates with that key,
 * checks the device type, reads the event count and slot pointer, and parses each slot it reads
 * into the shared events list. onReadFinished closes the dialog, and showResult reports the
 * outcome from the last reply kept in result, while progress calls reopen or advance the dialog as
 * reads complete.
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
import fmt.evikey.activity.DisplayListEventsKeyActivity;

import java.util.ArrayList;
import java.util.List;

public class ReadEventsTask extends AsyncTask<Void, Integer, Void> {

    private DataDevice dataDevice;
    private byte[] key;
    /**
     * When set, readEvents returns at once, result stays null and showResult shows the read error.
     */
    private boolean cancelled;

    /**
     * Holds the last reply, with its status in byte 0. Each transmit overwrites it, and both the
     * retry loops and showResult decide on it.
     */
    private byte[] result;
    /**
     * Command code sent with the pairing key to authenticate before any read.
     */
    private byte commandCode=2;
    private byte[] pairingKey=new byte[4];

    private static String TAG="nm";

    private ActivityCallbacks activity;
    private Context context;
    private List<EventInfo> events;
    /**
     * Dialog counter. onPreExecute and updateProgress both advance it on the UI thread, and
     * updateProgress resets it when it reopens the dialog.
     */
    private int progress  ;


    public ReadEventsTask(ActivityCallbacks activity, DataDevice dataDevice) {
        this.dataDevice = dataDevice;
        this.activity = activity;
        this.context = activity.getActivity().getApplicationContext();
    }

    /**
     * A record is kept only when its first byte is 0. Bytes 1-2 form the powered-on days, 3-6 the
     * seconds and 7-8 the event code, with the first byte of each group weighted highest. A record
     * with a nonzero first byte adds no entry and raises no error.
     */
    private void parseEvent(byte[] data) {

        if (data[0]!=0)
            return;

        int poweredDay=((ApduUtil.parseHex(ApduUtil.toHex(ApduUtil.toUnsigned(data[0+1]),2))*256)+
                ApduUtil.parseHex(ApduUtil.toHex(ApduUtil.toUnsigned(data[0+2]),2)));
        // With converted values 0, 0, 1 and 2 in bytes 3 to 6, the seconds come to 1*256+2 = 258.
        // A converted value of 128 or more in byte 3 pushes the sum past the int range and makes
        // it negative.
        int poweredSecond=((ApduUtil.parseHex(ApduUtil.toHex(ApduUtil.toUnsigned(data[0+3]),2))*16777216)+
                ApduUtil.parseHex(ApduUtil.toHex(ApduUtil.toUnsigned(data[0+4]),2))*65536)+
                ApduUtil.parseHex(ApduUtil.toHex(ApduUtil.toUnsigned(data[0+5]),2))*256+
                ApduUtil.parseHex(ApduUtil.toHex(ApduUtil.toUnsigned(data[0+6]),2));

        int eventCode=(ApduUtil.parseHex(ApduUtil.toHex(ApduUtil.toUnsigned(data[0+7]),2))*256)+
                ApduUtil.parseHex(ApduUtil.toHex(ApduUtil.toUnsigned(data[0+8]),2));

        // Entries are appended in the order readEvents reads the slots.
        events.add(new EventInfo(activity.getActivity(),poweredDay,poweredSecond,eventCode));


    }

    private void showResult() {
        // Status 0 also remains when the type check in readEvents fails, or when the count is 0,
        // so those cases show the success toast with an empty list.
        if (result != null) {
            if (result[0] == 0) {
                MessageToaster.success(context, context.getString(R.string. NFCreadCompled), Toast.LENGTH_SHORT).show();
                // Events are handed over only when the hosting activity is the event list screen;
                // any other activity gets just the toast.
                if (activity.getActivity() instanceof DisplayListEventsKeyActivity) {
                    Log.d(TAG, "DisplayListEventsKeyActivity : " + HexUtil.dumpHex(dataDevice.getTag().getId()));

                    ((DisplayListEventsKeyActivity) activity.getActivity()).showEvents(events);
                }
                return;
            } else if (result[0] == 1) {

            }
        }
        // Reached for a null result and for any nonzero status, including 1.
        MessageToaster.error(context, context.getString(R.string.NFCreadError), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the background thread through doInBackground. Any failed transmit returns early,
     * leaving null or the failing reply in result, so showResult shows the error and discards the
     * events read so far.
     */
    protected Void readEvents(Void... args) {
        if (cancelled) {
            return null;
        }

        int i=0;
        // Makes up to five authentication attempts, because i is bumped after each one, and stops
        // at the first reply with status 0.
        do {
            result = CardTransport.transmit(dataDevice.getTag(), commandCode, pairingKey, dataDevice);
        } while (++i < 5 && (result == null || result[0] != 0));


        if (result != null && result[0] == 0) {
            byte[] cmd;
            cmd = ApduUtil.buildCommand("0049", dataDevice);
            result = CardTransport.transmit(dataDevice.getTag(), cmd, dataDevice);
            if (result == null || result[0] != 0) return null;
            // Events are read only when byte 3 of this reply is 3. Otherwise the method ends with
            // this status-0 reply still in result.
            if (result[3]==3){

                cmd = ApduUtil.buildCommand("00A0", dataDevice);
                result = CardTransport.transmit(dataDevice.getTag(), cmd, (byte) 4, dataDevice);
                if (result == null || result[0] != 0) return null;

                // Byte 1 is the slot pointer, taken as a signed byte, and bytes 2 to 4 give the
                // total event count.
                int ptrEvents = result[0+1];
                // With converted values 0, 1 and 2 in bytes 2 to 4, the count is 1*256+2 = 258.
                int nbEvents=((ApduUtil.parseHex(ApduUtil.toHex(ApduUtil.toUnsigned(result[0+2]),2))*65536)+
                        ApduUtil.parseHex(ApduUtil.toHex(ApduUtil.toUnsigned(result[0+3]),2))*256)+
                        ApduUtil.parseHex(ApduUtil.toHex(ApduUtil.toUnsigned(result[0+4]),2));

                Log.d(TAG, "Answer :" + HexUtil.dumpHex(result));
                Log.d(TAG, "NbEvents :" + nbEvents);
                Log.d(TAG, "ptrEvents :" + ptrEvents);

                int nbEventsToRead;

                // Below 15, slots 1 to nbEvents hold all events; from 15 on, every slot is in use
                // and the dialog is sized for 15. A count of 0 sends 0, which only advances the
                // pairing-key dialog instead of reopening it.
                if (nbEvents < 15) {
                    publishProgress(nbEvents);
                    nbEventsToRead = nbEvents;
                } else {
                    publishProgress(15);
                    nbEventsToRead = ptrEvents;
                }

                // the events are kept in a 15-slot ring buffer: read from the start slot down to the first one
                for (int j = nbEventsToRead; j>=1; j--) {
                    // Each slot is two address units wide above the base parsed from "00A2", so
                    // slot 3, for example, is at base + 4.
                    int address = ApduUtil.parseHex("00A2") + (j - 1) * 2;
                    result = CardTransport.transmit(dataDevice.getTag(), ApduUtil.buildAddressCommand(address, dataDevice), (byte) 8, dataDevice);

                    if (result == null || result[0] != 0) {
                        return null;
                    }

                    // A value of 0 only advances the dialog by one step.
                    publishProgress(0);
                    parseEvent(result);
                }

                // buffer full: continue from the last slot down to the one after the pointer
                if (nbEvents>=15)
                    for (int j = 15; j>ptrEvents; j--) {
                        int address = ApduUtil.parseHex("00A2") + (j - 1) * 2;
                        result = CardTransport.transmit(dataDevice.getTag(), ApduUtil.buildAddressCommand(address, dataDevice), (byte) 8, dataDevice);

                        if (result == null || result[0] != 0) {
                            return null;
                        }

                        publishProgress(0);
                        parseEvent(result);
                    }


            }
        }
        return null;

    }



protected void onReadFinished(Void resultKey) {

        activity.dismissProgressDialog();
        activity.onStateChanged(AuthState.AuthStep.NONE);
        showResult();
    }

/**
 * A positive value reopens the dialog with that maximum and restarts the counter at 0, and every
 * call then shows the counter and bumps it. With nbEvents 3, the dialog shows 0 and then 1, 2 and
 * 3 as each slot is read.
 */
protected void updateProgress(Integer... progres) {

        super.onProgressUpdate(progres);
        if (progres[0] > 0) {
            progress = 0;
            activity.dismissProgressDialog();
            activity.showProgressDialog(true, new CancelListener(activity, AuthState.AuthStep.NONE),
                    context.getResources().getString(R.string.progressDialog_title_read_events),
                    context.getResources().getString(R.string.progressDialog_msg_read_events),
                    context.getResources().getString(R.string.progress_reading),
                    progres[0]);
        }
        activity.updateProgress(progress++);
    }

@Override
protected Void doInBackground(Void... args) {
        return readEvents(args);
        }

@Override
protected void onPostExecute(Void key) {
        onReadFinished(key);
        }

@Override
protected void onPreExecute() {
    activity.dismissProgressDialog();
    // Created on the UI thread before the background read starts appending to it.
    events=new ArrayList<>();
        key=new PairingKeyStore(activity.getActivity()).findPairingKey(dataDevice.getTag().getId())
                .getKey();
        cancelled = key == null || key.length != 4;
        // Without a stored key, or with a key that is not 4 bytes long, the read is cancelled
        // and no dialog is shown.
        if (key==null)
             return;

        if (key.length==4) {
            pairingKey = key;

            // The first positive progress value from readEvents replaces this one-step dialog.
            activity.showProgressDialog(true, new CancelListener(activity, AuthState.AuthStep.NONE),
                    context.getResources().getString(R.string.progressDialog_title_testPairingKey),
                    context.getResources().getString(R.string.progressDialog_msg_testPairingKey),
                    context.getResources().getString(R.string.progress_reading),
                    1);
            activity.updateProgress(progress++);
        }
        }

@Override
protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
        }
        }
