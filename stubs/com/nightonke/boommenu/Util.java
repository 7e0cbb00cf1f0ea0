// Stand-in for the BoomMenu library, which is not served: the dp-to-pixel helper the list screens use.
package com.nightonke.boommenu;

import android.content.res.Resources;

public final class Util {

    private Util() {
    }

    /** Converts dp to whole pixels with the system display density. */
    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
