/*
 * Declares the callbacks through which dialogs and tasks drive the hosting activity: reporting
 * authentication-step changes, showing, updating and dismissing a progress dialog, handing over
 * pending bytes, and reaching the activity, its location and its DataDevice.
 */
package fmt.evikey.activity;

import android.content.DialogInterface;
import android.location.Location;
import android.support.v7.app.AppCompatActivity;

import fmt.NFC.DataDevice;

import unnamed.AuthState;

public interface ActivityCallbacks {


    void onStateChanged(AuthState.AuthStep newState);

    void showProgressDialog(boolean cancelOnTouchOutside, DialogInterface.OnCancelListener listener, String title, String msg,
                            String progressInfo, int max);

    void setPendingBytes(byte[] bytes);

    void dismissProgressDialog();

    void updateProgress(int setProgress);

    AppCompatActivity getActivity();

    Location getLocation();

    DataDevice getDataDevice();

}
