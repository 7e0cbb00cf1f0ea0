/*
 * Displays a read-only sheet of device information taken from a map of field enums to values.
 * newInstance stores the host, its activity and the map in static fields, and building the view
 * binds each text view and LED panel and fills it from the map. The serial number does not come
 * from the map but from the host's current tag id, shown as lowercase hex. Showing the dialog
 * moves the host to WAITING, and dismissing or cancelling returns it to NONE.
 */
package unnamed;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fmt.evikey.R;
import fmt.evikey.activity.ActivityCallbacks;

import java.util.Map;

import unnamed.AuthState.AuthStep;

public class InformationDialog extends DialogFragment {
    private TextView nameText;
    private TextView versionText;
    private TextView serialText;
    private TextView temperatureText;
    private TextView vccMcuText;
    private TextView transferText;
    private TextView timeText;
    private TextView messageText;
    private TextView pinRetryText;
    private TextView pinDelayText;
    private TextView securityText;
    private TextView standbyText;
    private TextView pinImeiText;
    private TextView overTempPinText;
    /**
     * These three are static, so they are shared by all instances and the latest newInstance call
     * wins.
     */
    private static ActivityCallbacks host;
    private static AppCompatActivity activity;
    private static Map<Enum, Object> information;
    private LinearLayout led1Layout;
    private LinearLayout led2Layout;

    private void bindViews(View v) {
        nameText = v.findViewById(R.id.TV_name);
        versionText = v.findViewById(R.id.TV_version);
        serialText = v.findViewById(R.id.TV_SN);
        temperatureText = v.findViewById(R.id.TV_temperature);
        vccMcuText = v.findViewById(R.id.TV_VCC_MCU);
        transferText = v.findViewById(R.id.TV_transfer);
        timeText = v.findViewById(R.id.TV_time);
        messageText = v.findViewById(R.id.TV_evikey_message);
        pinRetryText = v.findViewById(R.id.TV_PIN_Retry);
        pinDelayText = v.findViewById(R.id.TV_PIN_delay);
        securityText = v.findViewById(R.id.TV_security);
        standbyText = v.findViewById(R.id.TV_standby);
        pinImeiText = v.findViewById(R.id.TV_PIN_IMEI);
        overTempPinText = v.findViewById(R.id.TV_overTempPIN);

        led1Layout = v.findViewById(R.id.LL_LED_1);
        led2Layout = v.findViewById(R.id.LL_LED_2);
    }

    public static InformationDialog newInstance(ActivityCallbacks host, Map<Enum, Object> information) {
        InformationDialog f = new InformationDialog();
        f.host = host;
        f.activity = host.getActivity();
        f.information = information;
        return f;
    }

    private void setupView() {
        host.onStateChanged(AuthStep.WAITING);
        // Each text value must be a String or absent; an absent key yields null, which TextView
        // shows as empty, while any other type throws ClassCastException.
        nameText.setText((String) information.get(DeviceInfoField.NAME));
        versionText.setText((String) information.get(DeviceInfoField.VERSION));
        // Hex of the tag id, two lowercase digits per byte; for example, bytes 0x04, 0xA1 give
        // "04a1".
        serialText.setText(PairingKey.toHex(host.getDataDevice().getTag().getId()));
        temperatureText.setText((String) information.get(DeviceInfoField.TEMPERATURE));
        vccMcuText.setText((String) information.get(DeviceInfoField.VCC_MCU));
        transferText.setText((String) information.get(DeviceInfoField.TRANSFER));
        timeText.setText((String) information.get(DeviceInfoField.TIME));
        messageText.setText((String) information.get(DeviceInfoField.EVIKEY_MESSAGE));
        pinRetryText.setText((String) information.get(DeviceInfoField.PIN_RETRY));
        pinDelayText.setText((String) information.get(DeviceInfoField.PIN_DELAY));
        securityText.setText((String) information.get(DeviceInfoField.SECURITY));
        standbyText.setText((String) information.get(DeviceInfoField.STANDBY));
        pinImeiText.setText((String) information.get(DeviceInfoField.PIN_IMEI));
        overTempPinText.setText((String) information.get(DeviceInfoField.OVERTEMP_PIN));

        // Unlike the text fields, LED1 and LED2 must be present as Integer colours, since unboxing
        // a missing value throws NullPointerException.
        led1Layout.setBackgroundColor((Integer) information.get(DeviceInfoField.LED1));
        led2Layout.setBackgroundColor((Integer) information.get(DeviceInfoField.LED2));
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Both dismiss and cancel reset the host to NONE; this dialog reports no other end state.
        host.onStateChanged(AuthStep.NONE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        host.onStateChanged(AuthStep.NONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentUtils.attachFragment(this);
        // The layout must define every id looked up in bindViews, or the setters in setupView fail
        // on a null view.
        View v = inflater.inflate(R.layout.dialog_get_information_fulltoken, container);

        bindViews(v);
        setupView();

        return v;
    }
}
