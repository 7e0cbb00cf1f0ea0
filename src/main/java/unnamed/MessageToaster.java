/*
 * Builds Android toasts for four kinds of message. Each public factory makes a plain toast with
 * Toast.makeText and passes it through tint with its own fixed colour, so all four share one
 * styling path. No state is kept, and nothing here calls show().
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Makes toasts whose kind shows at a glance: green for success, red for error, orange for
 * warning and blue for info, all with white text. The caller shows the returned toast.
 */
public final class MessageToaster {

    private MessageToaster() {
    }

    public static Toast success(Context context, String message, int duration) {
        return tint(Toast.makeText(context, message, duration), Color.rgb(0x2E, 0x7D, 0x32));
    }

    public static Toast error(Context context, String message, int duration) {
        return tint(Toast.makeText(context, message, duration), Color.rgb(0xC6, 0x28, 0x28));
    }

    public static Toast warning(Context context, String message, int duration) {
        return tint(Toast.makeText(context, message, duration), Color.rgb(0xE6, 0x51, 0x00));
    }

    public static Toast info(Context context, String message, int duration) {
        return tint(Toast.makeText(context, message, duration), Color.rgb(0x15, 0x65, 0xC0));
    }

    /**
     * Tints the toast's background with the colour and makes its text white. A toast without a
     * view (as under Robolectric, or for a target SDK from 30 on) is left as it is.
     */
    private static Toast tint(Toast toast, int color) {
        View view = toast.getView();
        if (view == null) {
            return toast;
        }
        // A toast view that has a background drawable is tinted so the drawable's shape stays.
        // setBackgroundColor would replace the drawable with a flat colour, so it is used only
        // when there is no background.
        if (view.getBackground() != null) {
            view.setBackgroundTintList(ColorStateList.valueOf(color));
        } else {
            view.setBackgroundColor(color);
        }
        // android.R.id.message is the platform id of the text in the default toast layout. A view
        // without that TextView keeps its own text colour.
        View message = view.findViewById(android.R.id.message);
        if (message instanceof TextView) {
            ((TextView) message).setTextColor(Color.WHITE);
        }
        return toast;
    }
}
