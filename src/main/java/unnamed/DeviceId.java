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
        long number = -1;
        String storedData = prefs.getString("unique", "");
        number = storedData.hashCode();

        Random random = new Random(number);
        return Long.toHexString(random.nextLong());
    }
}
