/*
 * Narrows the asked permissions to the ungranted ones, shows a rationale dialog if one is due,
 * then calls ActivityCompat.requestPermissions. The activity must forward its own
 * onRequestPermissionsResult here, where the pending code is matched, cleared and reduced to one
 * callback. pendingRequestCode is the only state between the two halves, so one request is tracked
 * at a time. A second request made before the first is answered replaces the code, and the first's
 * result is then dropped unless both used the same code. The casts to PermissionCallbacks throw
 * ClassCastException for an activity that does not implement it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks Android for the permissions an activity still lacks, showing the rationale first when
 * Android says one is due, and reports the outcome to the activity, which must implement
 * PermissionCallbacks.
 */
public class PermissionRequester {
    private final Activity activity;

    // The request code of the request in flight; -1 while none is.
    private int pendingRequestCode = -1;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks for those of the permissions not granted yet. If all are granted already, the activity
     * is told at once; the result of an actual request comes through onRequestPermissionsResult.
     */
    public void request(ArrayList<String> permissions, String rationale, final int requestCode) {
        final ArrayList<String> missing = new ArrayList<String>();
        boolean rationaleDue = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                // One missing permission that needs a rationale is enough; the |= keeps the flag
                // true once it is set.
                rationaleDue |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        // An empty permission list also ends here and is reported as granted, without asking
        // Android.
        if (missing.isEmpty()) {
            ((PermissionCallbacks) activity).onPermissionGranted(requestCode);
            return;
        }
        if (rationaleDue) {
            // Not cancelable, so the request is only made, and always made, through OK.
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ask(missing, requestCode);
                        }
                    })
                    .show();
        } else {
            ask(missing, requestCode);
        }
    }

    private void ask(ArrayList<String> permissions, int requestCode) {
        pendingRequestCode = requestCode;
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
    }

    /**
     * Passes the activity's result on as one of the four outcomes. Results for any other request
     * code than the one asked with are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != pendingRequestCode) {
            return;
        }
        // The code is cleared before any callback runs, so a second delivery of the same result is
        // ignored.
        pendingRequestCode = -1;
        PermissionCallbacks callbacks = (PermissionCallbacks) activity;
        ArrayList<String> granted = new ArrayList<String>();
        boolean neverAskAgain = false;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                neverAskAgain = true;
            }
        }
        // An interrupted request comes back with empty arrays and counts as denied.
        if (!granted.isEmpty() && granted.size() == permissions.length) {
            callbacks.onPermissionGranted(requestCode);
        } else if (!granted.isEmpty()) {
            callbacks.onPermissionPartiallyGranted(requestCode, granted);
        } else if (neverAskAgain) {
            callbacks.onPermissionNeverAskAgain(requestCode);
        } else {
            callbacks.onPermissionDenied(requestCode);
        }
    }
}
