/*
 * Turns cancelling a dialog into a state change. The step chosen at construction goes to the
 * callbacks every time, whatever the dialog showed.
 */
package unnamed;

import android.content.DialogInterface;

import fmt.evikey.activity.ActivityCallbacks;

/**
 * Moves the screen to the given step when the user cancels the dialog it is attached to.
 */
public class CancelListener implements DialogInterface.OnCancelListener {
    private final ActivityCallbacks callbacks;
    /**
     * Set once per listener, so one instance always reports the same step.
     */
    private final AuthState.AuthStep step;

    public CancelListener(ActivityCallbacks callbacks, AuthState.AuthStep step) {
        this.callbacks = callbacks;
        this.step = step;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        callbacks.onStateChanged(step);
    }
}
