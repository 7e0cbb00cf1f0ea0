/*
 * Declares the four outcome callbacks that PermissionRequester calls once per answered request,
 * each with the request code the activity passed to request().
 */
package unnamed;

import java.util.ArrayList;

/**
 * Implemented by an activity that asks for permissions through PermissionRequester; it is told
 * which of the four outcomes came back for the request code it used.
 */
public interface PermissionCallbacks {

    void onPermissionGranted(int requestCode);

    /**
     * Gets only the granted permissions, when at least one was granted but not all.
     */
    void onPermissionPartiallyGranted(int requestCode, ArrayList<String> grantedPermissions);

    void onPermissionDenied(int requestCode);

    void onPermissionNeverAskAgain(int requestCode);
}
