/*
 * Wraps one device event record, made of a numeric event code plus the powered-on time split into
 * days and seconds, and renders it for display. A localized message and a matching icon are both
 * chosen from the same codes 1 to 16, and any other code falls back to a read-error text and a
 * help icon. formatPoweredTime rebuilds the powered time as months, days, hours, minutes and
 * seconds, taking the unit labels from the held Context's resources.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import fmt.evikey.R;

public class EventInfo {
    private Context context;
    /**
     * Event code; 1 to 16 are known, and anything else is shown as unreadable.
     */
    private int events;
    private String TAG = EventInfo.class.getSimpleName();
    /**
     * Seconds part of the powered time, split into hours, minutes and seconds by
     * formatPoweredTime.
     */
    private int poweredSecond;
    /**
     * Day part of the powered time, split into 30-day months and remaining days.
     */
    private int poweredDay;

    public EventInfo (Context ctx, int powerTimeDay, int powerTimeSecond, int evt) {

        Log.d(TAG, "poweredDay [ " + powerTimeDay + " ] - poweredSecond [ " + powerTimeSecond + "] - events [ " + evt + " ] ");
        context = ctx;
        poweredDay = powerTimeDay;
        poweredSecond = powerTimeSecond;
        events = evt;
    }

    public String getEventMessage() {
        Resources resources = context.getResources();
        // Codes 1 to 16 each map to one string resource; the default covers 0, negatives and
        // anything above 16.
        switch (events) {
            case 1:
                return resources.getString(R.string.GDpwdAdmin);
            case 2:
                return resources.getString(R.string.GDpwdGuest);
            case 3:
                return resources.getString(R.string.WrgPIN);
            case 4:
                return resources.getString(R.string.GDiemi1);
            case 5:
                return resources.getString(R.string.GDiemi2);
            case 6:
                return resources.getString(R.string.GDiemi3);
            case 7:
                return resources.getString(R.string.WrgIEMI);
            case 8:
                return resources.getString(R.string.TempLock);
            case 9:
                return resources.getString(R.string.DefLock);
            case 10:
                return resources.getString(R.string.HardUnlock);
            case 11:
                return resources.getString(R.string.HardLock);
            case 12:
                return resources.getString(R.string.GDpwdTemp);
            case 13:
                return resources.getString(R.string.ManualLock);
            case 14:
                return resources.getString(R.string.SOSmsg);
            case 15:
                return resources.getString(R.string.Overheat);
            case 16:
                return resources.getString(R.string.Underheat);
            default:
                return resources.getString(R.string.ReadError);
        }
    }

    public Drawable getEventIcon() {
        // Uses the same codes as getEventMessage. Codes 4 to 6 share one icon, and 10 and 11 share
        // another.
        switch (events) {
            case 1:
                return context.getResources().getDrawable(R.drawable.ic_supervisor_account_grey_24dp);
            case 2:
                return context.getResources().getDrawable(R.drawable.ic_person_grey_24dp);
            case 3:
                return context.getResources().getDrawable(R.drawable.ic_error_grey_24dp);
            case 4:
                return context.getResources().getDrawable(R.drawable.ic_stay_primary_portrait_grey_24dp);
            case 5:
                return context.getResources().getDrawable(R.drawable.ic_stay_primary_portrait_grey_24dp);
            case 6:
                return context.getResources().getDrawable(R.drawable.ic_stay_primary_portrait_grey_24dp);
            case 7:
                return context.getResources().getDrawable(R.drawable.ic_stay_primary_portrait_exclamation_grey_24dp);
            case 8:
                return context.getResources().getDrawable(R.drawable.ic_chrono_unique_key_grey);
            case 9:
                return context.getResources().getDrawable(R.drawable.ic_do_not_disturb_alt_grey_24dp);
            case 10:
                return context.getResources().getDrawable(R.drawable.ic_warning_grey_24dp);
            case 11:
                return context.getResources().getDrawable(R.drawable.ic_warning_grey_24dp);
            case 12:
                return context.getResources().getDrawable(R.drawable.ic_perm_identity_grey_24dp);
            case 13:
                return context.getResources().getDrawable(R.drawable.ic_security_grey_24dp);
            case 14:
                return context.getResources().getDrawable(R.drawable.ic_announcement_grey_24dp);
            case 15:
                return context.getResources().getDrawable(R.drawable.ic_whatshot_grey_24dp);
            case 16:
                return context.getResources().getDrawable(R.drawable.ic_ac_unit_grey_24dp);
            default:
                return context.getResources().getDrawable(R.drawable.ic_help_outline_grey_24dp);
        }
    }

    public String formatPoweredTime() {
        int hours, months, days, seconds, minutes = 0;

        // Months are fixed 30-day blocks: poweredDay 65 gives 2 months and 5 days.
        months = poweredDay / 30;
        days = poweredDay - (months * 30);
        // Hours are not folded into days, so poweredSecond 90000 reports 25 hours.
        hours = poweredSecond / 3600;
        minutes = (poweredSecond - (hours * 3600))/60;
        seconds = poweredSecond -( (hours * 3600) + (minutes*60));

        StringBuilder sb = new StringBuilder();
        // Each unit is printed once any larger unit is nonzero, so inner zeros still show. With
        // poweredDay 65 and poweredSecond 3725 the text reads 2 months, 5 days, 1 hour, 2 minutes,
        // 5 seconds, each value followed by its label.
        if (months != 0) sb.append(String.valueOf(months) + " " + context.getResources().getString(R.string.tmMonth) + " ");
        if (months != 0 | days != 0) sb.append(String.valueOf(days) + " " + context.getResources().getString(R.string.tmDay) + " ");
        if (months != 0 | days != 0 | hours != 0) sb.append(String.valueOf(hours) + " " + context.getResources().getString(R.string.tmHour) + " ");
        if (months != 0 | hours != 0 | days != 0 | minutes != 0) sb.append(String.valueOf(minutes) + " " + context.getResources().getString(R.string.tmMinute) + " ");
        // Seconds always print, so a zero time still yields one unit, and the result keeps a
        // trailing space.
        sb.append(String.valueOf(seconds) + " " + context.getResources().getString(R.string.tmSecond) + " ");
        return sb.toString();
    }
}
