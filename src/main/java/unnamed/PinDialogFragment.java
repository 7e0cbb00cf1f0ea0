/*
 * Shows a four-digit PIN picker dialog and hands the chosen digits to the host's callbacks.
 * newInstance must run first, because it stores the callbacks and host activity in static fields
 * that the listeners and dismiss logic read; the latest call wins for every instance. The pickers
 * start at random values and switch between PinChoices.LABELS and PinChoices.idleValues as they
 * scroll or are tapped. Submitting raises a progress dialog, passes the PIN through
 * setPendingBytes and dismisses the dialog. Dismissing or cancelling then reports AuthStep.PIN if
 * submit was pressed, otherwise AuthStep.NONE.
 */
package unnamed;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.shawnlin.numberpicker.NumberPicker;

import fmt.evikey.R;
import fmt.evikey.activity.ActivityCallbacks;
import unnamed.AuthState.AuthStep;

/**
 * This dialog lets the user pick a PIN.
 *
 * The dialog inflates a layout containing 4 number pickers and a validate button.
 */
public class PinDialogFragment extends DialogFragment {

    private static android.support.v7.app.AppCompatActivity hostActivity;
    private static ActivityCallbacks activity;
    private static String TAG = "mw";
    private Button validateButton;

    /**
     * Set only by the submit button; decides whether dismiss and onCancel report PIN or NONE.
     */
    private boolean submitted;

    private NumberPicker pinDigit0;

    private NumberPicker pinDigit1;

    private NumberPicker pinDigit2;

    private NumberPicker pinDigit3;


    /**
     * Per-picker tap toggles; while false, the next tap switches that picker to idleValues.
     */
    private boolean digit0Flipped = false;

    private boolean digit1Flipped = false;
    private boolean digit2Flipped = false;
    private boolean digit3Flipped = false;



    private NumberPicker.OnScrollListener scrollListener = new NumberPicker.OnScrollListener() {

        @Override
        public void onScrollStateChange(NumberPicker picker, int scrollState) {
            // Idle pickers show idleValues and moving ones show LABELS; any other scroll state
            // leaves the labels unchanged.
            String[] newStrings = null;
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    newStrings = PinChoices.idleValues;
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                case SCROLL_STATE_FLING:
                    newStrings = PinChoices.LABELS;
                    break;
            }
            if (newStrings != null) picker.setDisplayedValues(newStrings);
        }
    };


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each click toggles the clicked picker between the two value sets
            boolean showScrollValues;
            if (v.getId() == pinDigit0.getId()) {
                digit0Flipped = !digit0Flipped;
                showScrollValues = !digit0Flipped;
            } else if (v.getId() == pinDigit1.getId()) {
                digit1Flipped = !digit1Flipped;
                showScrollValues = !digit1Flipped;
            } else if (v.getId() == pinDigit2.getId()) {
                digit2Flipped = !digit2Flipped;
                showScrollValues = !digit2Flipped;
            } else if (v.getId() == pinDigit3.getId()) {
                digit3Flipped = !digit3Flipped;
                showScrollValues = !digit3Flipped;
            } else {
                // A view that is none of the four pickers shows LABELS, and it is still cast to
                // NumberPicker.
                showScrollValues = true;
            }
            ((NumberPicker) v).setDisplayedValues(showScrollValues ? PinChoices.LABELS : PinChoices.idleValues);

        }
    };



    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set before dismiss() so that the state reported there is PIN rather than NONE.
            submitted = true;
            activity.showProgressDialog(true,
                    new CancelListener(activity, AuthStep.NONE),
                    hostActivity.getResources().getString(R.string.progressDialog_title_evitoken),
                    hostActivity.getResources().getString(R.string.progressDialog_msg_evitoken),
                    hostActivity.getResources().getString(R.string.progress_waiting), 0);
            Log.d(TAG, "getPin");
            // The PIN is handed over before dismiss, so the callbacks already hold it when
            // onStateChanged(PIN) arrives.
            activity.setPendingBytes(getPin());
            dismiss();
        }
    };


    public static PinDialogFragment newInstance(ActivityCallbacks callbacks) {
        activity = callbacks;
        hostActivity = activity.getActivity();
        return new PinDialogFragment();
    }

    private void setupViews() {
        // Announces WAITING and clears submitted each time the view is built, so a redisplayed
        // dialog starts unsubmitted.
        activity.onStateChanged(AuthStep.WAITING);
        submitted = false;
        pinDigit0.setOnScrollListener(scrollListener);
        pinDigit1.setOnScrollListener(scrollListener);
        pinDigit2.setOnScrollListener(scrollListener);
        pinDigit3.setOnScrollListener(scrollListener);


        pinDigit0.setDisplayedValues(PinChoices.LABELS);
        pinDigit1.setDisplayedValues(PinChoices.LABELS);
        pinDigit2.setDisplayedValues(PinChoices.LABELS);
        pinDigit3.setDisplayedValues(PinChoices.LABELS);

        pinDigit0.setOnClickListener(clickListener);
        pinDigit1.setOnClickListener(clickListener);
        pinDigit2.setOnClickListener(clickListener);
        pinDigit3.setOnClickListener(clickListener);
        // The initial values come from PinChoices.randomValues rather than a fixed start.
        int[] randomPin = PinChoices.randomValues(4);

        pinDigit0.setValue(randomPin[0]);
        pinDigit1.setValue(randomPin[1]);
        pinDigit2.setValue(randomPin[2]);
        pinDigit3.setValue(randomPin[3]);

        validateButton.setOnClickListener(submitListener);
    }

    private void bindViews(View root) {
        validateButton = root.findViewById(R.id.BT_Validate);

        pinDigit0 = root.findViewById(R.id.NP_PIN_0);
        pinDigit1 = root.findViewById(R.id.NP_PIN_1);
        pinDigit2 = root.findViewById(R.id.NP_PIN_2);
        pinDigit3 = root.findViewById(R.id.NP_PIN_3);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentUtils.attachFragment(this);
        View view = inflater.inflate(R.layout.dialog_get_admin_pin, container);
        // bindViews must run before setupViews, which attaches listeners to the fields that
        // bindViews fills.
        bindViews(view);
        setupViews();
        return view;
    }


    @Override
    public void dismiss() {
        // The base dismissal runs first, and then the outcome is reported to the callbacks.
        super.dismiss();
        AuthStep as;
        if (submitted) {
            as = AuthStep.PIN;
        } else {
            as = AuthStep.NONE;
        }
        activity.onStateChanged(as);
    }
    public byte[] getPin() {
        // Each byte is the first character of the picker value in decimal, so value 7 becomes '7',
        // byte 0x37; only the leading digit of a multi-digit value is kept.
        return new byte[] {
                (byte) String.valueOf(pinDigit0.getValue()).charAt(0),
                (byte) String.valueOf(pinDigit1.getValue()).charAt(0),
                (byte) String.valueOf(pinDigit2.getValue()).charAt(0),
                (byte) String.valueOf(pinDigit3.getValue()).charAt(0)
        };
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling by back press or an outside touch reports the same way as dismiss; submitted
        // is normally false here, giving NONE.
        super.onCancel(dialog);
        AuthStep as;
        if (submitted) {
            as = AuthStep.PIN;
        } else {
            as = AuthStep.NONE;
        }
        activity.onStateChanged(as);
    }
}
