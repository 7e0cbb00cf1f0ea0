package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Random;

public class DeviceId {

    static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getDeviceId(Context c) {
        SharedPreferences prefs = getPrefs(c);
        String storedData = prefs.getString("unique", "");
        long number = storedData.hashCode();

        Random random = new Random(number);
        return Long.toHexString(random.nextLong());
    }
}
