/*
 * Provides static hooks taking a fragment or an activity; both bodies do nothing.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;

public final class FragmentUtils {


    public static void attachFragment(Fragment f) {
        // Intentionally empty.
    }

    public static void attachActivity(Activity a) {
        // Intentionally empty.
    }

}
