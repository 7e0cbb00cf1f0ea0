/*
 * Reads a stored per-install string from default shared preferences and turns it into a stable hex
 * id, and separately exposes the platform ANDROID_ID as bytes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Random;

public class DeviceId {

    static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getDeviceId(Context c) {
        SharedPreferences prefs = getPrefs(c);
        String storedData = prefs.getString("unique", "");
        // The stored string's hash seeds Random, so the same stored value always yields the same
        // hex id. A missing key falls back to the default, so all such installs share one id.
        long number = storedData.hashCode();

        Random random = new Random(number);
        return Long.toHexString(random.nextLong());
    }

    /**
     * Returns the ANDROID_ID bytes in the platform charset. Any exception, including a null id,
     * yields null.
     */
    public static byte[] getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes();
        } catch(Exception e) {
            return null;
        }
    }
}
