/*
 * Shows a progress dialog with a title, a message, an info text and a bar, and passes the user's
 * cancel to a supplied listener. newInstance stores every setting in static fields, so whatever
 * the latest call set is what any instance shows when onCreateView builds its view. The fragment
 * therefore has to be created through newInstance before it is shown. Back key presses and cancels
 * reach the listener, while a dismiss from code does not. setProgress moves the bar only once the
 * view exists.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import fmt.evikey.R;

public class ProgressDialogFragment extends DialogFragment {
    /**
     * Last fragment built by newInstance; each call replaces it.
     */
    private static ProgressDialogFragment instance;

    private static DialogInterface.OnCancelListener cancelListener;
    private static Activity hostActivity;
    private static boolean cancelOnTouchOutside;
    private TextView titleView;
    private TextView messageView;
    private TextView progressInfoView;
    private ProgressBar progressBar;

    /**
     * Bar maximum; a value of 0 makes the bar indeterminate in onCreateView.
     */
    private static int max;

    private static String title;
    private static String message;
    private static String progressInfo;

    public ProgressDialogFragment() {
        super();
    }

    /**
     * No Bundle arguments are set, so these values live only in the static fields and are shared
     * by every instance.
     */
    public static ProgressDialogFragment newInstance(Activity hostActivity, boolean cancelOnTouchOutside,
                                                     DialogInterface.OnCancelListener cancelListener, String title, String message, String progressInfo, int max) {
        instance = new ProgressDialogFragment();
        ProgressDialogFragment.hostActivity = hostActivity;
        ProgressDialogFragment.cancelOnTouchOutside = cancelOnTouchOutside;
        ProgressDialogFragment.cancelListener = cancelListener;
        ProgressDialogFragment.title = title;
        ProgressDialogFragment.message = message;
        ProgressDialogFragment.progressInfo = progressInfo;
        ProgressDialogFragment.max = max;
        return instance;
    }

    // Hook called when the dialog is dismissed or cancelled; does nothing, so a dismiss by the code
    // keeps the screen's step (the user's cancel reaches the listener from onBackCancel and onCancel)
    private void onClosed() {
    }

    // Hook called when the back key is pressed; hands the user's cancel to the cancel listener,
    // once: the key's up event, after the dismiss, finds the dialog no longer showing
    private void onBackCancel() {
        if (cancelListener != null && getDialog() != null && getDialog().isShowing()) cancelListener.onCancel(getDialog());
    }


    @Override
    public void dismiss() {
        super.dismiss();
        onClosed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached through a touch outside the dialog when that is allowed, since the fragment is
        // made cancelable; the cancel is forwarded to the listener.
        super.onCancel(dialog);
        if (cancelListener != null) cancelListener.onCancel(dialog);
        onClosed();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Dialog subclass routes the framework's back handling into onBackCancel instead of
        // the default cancel.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                onBackCancel();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        View rootView = inflater.inflate(R.layout.dialog_progress_display, container);

        // Removes the window title so that the layout's own title view is the only title;
        // requestFeature has to run before the dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(cancelOnTouchOutside);

        getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Returning true for back stops the dialog's default cancel, so onCancel does not
                // call the listener a second time after onBackCancel has done so.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackCancel();
                    dismiss();
                    return true;
                } else
                    return false;
            }
        });

        this.titleView = rootView.findViewById(R.id.TV_title);
        this.messageView = rootView.findViewById(R.id.TV_text);
        this.progressInfoView = rootView.findViewById(R.id.TV_progress_information);
        this.progressBar = rootView.findViewById(R.id.PB_progress);

        // max, progressInfo, title and message are the static values from the latest newInstance
        // call.
        this.progressBar.setMax(this.max);
        this.progressInfoView.setText(this.progressInfo);
        this.titleView.setText(title);
        this.messageView.setText(message);

        //indeterminated progress set
        if (this.max == 0) {
            this.progressBar.setIndeterminate(true);
        }


        Log.d(getClass().getSimpleName(), "onCreateView()");
        return rootView;
    }


    /**
     * Does nothing until onCreateView has found the bar. The two-argument form exists from API 24
     * (N) on; older versions set the value without animation.
     */
    public void setProgress(int progress, boolean isAnimation) {

        if (this.progressBar == null) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            this.progressBar.setProgress(progress, isAnimation);
        } else {
            this.progressBar.setProgress(progress);
        }
    }
}
