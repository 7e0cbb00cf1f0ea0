/*
 * Shows a dialog of four pickers for a pairing PIN and reports the outcome to the host through
 * auth-state changes. Building the view moves the host to WAITING and resets every picker to its
 * first label. Pressing validate, when the activity is a MainBisActivity, marks the dialog
 * confirmed, hands the four picker indexes to the activity as the pairing key and opens a progress
 * dialog before dismissing. Dismissing or cancelling then reports PAIRING_KEY if confirmed and
 * NONE otherwise.
 */
package unnamed;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.shawnlin.numberpicker.NumberPicker;

import fmt.evikey.R;
import fmt.evikey.activity.ActivityCallbacks;
import fmt.evikey.activity.MainBisActivity;

import unnamed.AuthState.AuthStep;

public class AddKeyDialog extends DialogFragment {
    private NumberPicker pinPicker0;
    private NumberPicker pinPicker1;
    private NumberPicker pinPicker2;
    private NumberPicker pinPicker3;
    private Button validateButton;
    /**
     * Static, so it is set by newInstance and shared by every instance; a later newInstance call
     * replaces it for all of them.
     */
    private static ActivityCallbacks host;
    private static AppCompatActivity activity;
    private boolean confirmed;

    private static String TAG = "mu";

    private View.OnClickListener validateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "getPin");

            if (activity instanceof MainBisActivity) {
                // Must be set before dismiss() below, which reads it to report PAIRING_KEY rather
                // than NONE.
                confirmed = true;

                ((MainBisActivity) activity).setPairingKey(getPin());
                host.showProgressDialog(true, new CancelListener(host, AuthStep.NONE),
                        activity.getResources().getString(R.string.progressDialog_title_evitoken),
                        activity.getResources().getString(R.string.progressDialog_msg_evitoken),
                        activity.getResources().getString(R.string.progress_waiting), 0);
            }
            // Runs even when the activity is not a MainBisActivity; confirmed then stays false and
            // the host goes back to NONE.
            dismiss();
        }
    };

    private void bindViews(View v) {
        validateButton = v.findViewById(R.id.BT_Validate);
        pinPicker0 = v.findViewById(R.id.NP_PIN_0);
        pinPicker1 = v.findViewById(R.id.NP_PIN_1);
        pinPicker2 = v.findViewById(R.id.NP_PIN_2);
        pinPicker3 = v.findViewById(R.id.NP_PIN_3);
    }

    public static AddKeyDialog newInstance(ActivityCallbacks host) {
        AddKeyDialog f = new AddKeyDialog();

        f.host = host;
        f.activity = host.getActivity();
        return f;
    }

    private void setupView() {
        // Cleared each time the view is built, so only a press of validate after that can make
        // dismiss or cancel report PAIRING_KEY.
        confirmed = false;
        host.onStateChanged(AuthStep.WAITING);

        pinPicker0.setDisplayedValues(PinChoices.LABELS);
        pinPicker1.setDisplayedValues(PinChoices.LABELS);
        pinPicker2.setDisplayedValues(PinChoices.LABELS);
        pinPicker3.setDisplayedValues(PinChoices.LABELS);
        pinPicker0.setValue(0);
        pinPicker1.setValue(0);
        pinPicker2.setValue(0);
        pinPicker3.setValue(0);

        validateButton.setOnClickListener(validateListener);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (confirmed) {
            host.onStateChanged(AuthStep.PAIRING_KEY);
        } else {
            host.onStateChanged(AuthStep.NONE);
        }
    }

    /**
     * Each byte is the picker's selected index into PinChoices.LABELS, not the label text; pickers
     * at 3, 0, 7, 1 give {3, 0, 7, 1}.
     */
    public byte[] getPin() {
        return new byte[] {(byte) pinPicker0.getValue(), (byte) pinPicker1.getValue(), (byte) pinPicker2.getValue(), (byte) pinPicker3.getValue()};

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (confirmed) {
            host.onStateChanged(AuthStep.PAIRING_KEY);
        } else {
            host.onStateChanged(AuthStep.NONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentUtils.attachFragment(this);
        View v = inflater.inflate(R.layout.dialog_add_key, container);

        bindViews(v);
        setupView();

        return v;
    }
}
