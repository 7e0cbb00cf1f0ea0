package unnamed;

import android.content.Context;
import android.provider.Settings;

public class DeviceId2 {
    /**
     * Returns the ANDROID_ID bytes in the platform charset. Any exception, including a null id,
     * yields null.
     */
    public static byte[] getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes();
        } catch(Exception expc) {
            return null;
        }
    }
}
