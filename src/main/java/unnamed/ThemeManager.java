/*
 * Singleton that reads a numbered theme choice from the default shared preferences and sets the
 * matching style on an activity.
 */
package unnamed;

import android.app.Activity;
import android.preference.PreferenceManager;

import fmt.evikey.R;

public class ThemeManager {
	/**
	 * Created eagerly when the class loads, and shared by every caller.
	 */
	private static ThemeManager INSTANCE = new ThemeManager();

	public static ThemeManager getInstance() {
        return INSTANCE;
	}

	public void applyTheme(Activity activity) {
		int theme;
        // The preference is stored as a string and parsed here, so a non-numeric value throws
        // NumberFormatException. A missing key defaults to 7, which selects the case-7 style.
        int category =Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(activity).getString("generalPref_changeTheme", "7"));
        switch (category)
        {
            case 1:
                theme = R.style.baseGreen;
                break;
            case 2:
                theme = R.style.baseBlue;
                break;
            case 3:
                theme = R.style.baseRed;
                break;
            case 4:
                theme = R.style.baseOrange;
                break;
            case 5:
                theme = R.style.basePink;
                break;
            case 6:
                theme = R.style.basePurple;
                break;
            case 7:
                theme = R.style.baseEviPro;
                break;
            case 8:
                theme = R.style.baseSysecure;
                break;
            // Numbers outside 1–8 leave the activity's theme unchanged.
            default:
            	return;
        }
		
		activity.setTheme(theme);
	}
}
