/*
 * A log record that pairs a key's uid with an event type, a timestamp and coordinates. It is built
 * either now from a Location or from stored values. The type picks both the label and the icon
 * through one switch in textAndIcon, so the two always agree. equals and hashCode cover every
 * field, including the contents of the uid.
 */
package unnamed;

import android.content.Context;
import android.location.Location;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import fmt.evikey.R;

/**
 * One write made from this phone to a key, as kept in the eventslog table: the key's uid, the kind
 * of write, where and when. Serializable so a list of them can go to MapsEventsActivity in an
 * Intent.
 *
 * Each type is the record type byte the task writes to the key (byte 3 of its record), so a type
 * names what was written.
 */
public class EventEntry implements Serializable {
    /**
     * Fixed, so serialized entries stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** PinAuthenticationTask: the PIN entered from the logo, record type 0x00. */
    public static final int EVENT_TYPE_PIN_WRITE = 0x00;
    /** ImeiAuthenticationTask: this phone's id written, record type 0x01. */
    public static final int EVENT_WRITE_IMEI = 0x01;
    /** WriteImeiTask: this phone's id written to a chosen slot. Same event as EVENT_WRITE_IMEI. */
    public static final int WRITE_IMEI = EVENT_WRITE_IMEI;
    /** WriteColorTask: LED colour, record type 0x02. */
    public static final int TYPE_COLOR_WRITE = 0x02;
    /** WritePinTask: admin PIN, record type 0x04. */
    public static final int WRITE_PIN_4 = 0x04;
    /** WritePinTask: user PIN, record type 0x0B. */
    public static final int WRITE_PIN_11 = 0x0B;
    /** WriteNameTask: key name, record type 0x0E. */
    public static final int WRITE_NAME = 0x0E;
    /** WriteSecurityTask: security level, record type 0x10. */
    public static final int WRITE_SECURITY = 0x10;
    /** WritePinTask: temporary PIN, record type 0x13. */
    public static final int WRITE_PIN_19 = 0x13;
    /** RemoveUserAccessTask: a user erased by its PIN, record type 0x15. */
    public static final int EVENT_REMOVE_USER_ACCESS = 0x15;
    /** WriteSosTask: SOS message, record type 0x17. */
    public static final int EVENT_WRITE_SOS = 0x17;
    /** WriteStandbyTask: standby delay, record type 0x1A. */
    public static final int WRITE_STANDBY = 0x1A;

    /**
     * Compared by contents in equals and hashCode, not by reference.
     */
    private byte[] uid;
    private int type;
    /**
     * Left at 0 when the Location constructor receives null.
     */
    private double longitude;
    private double latitude;
    private Date date;

    /**
     * Stamps the current time. A null location is stored as 0, 0, which MapsEventsActivity skips.
     */
    public EventEntry(byte[] uid, int type, Location location) {
        this.uid = uid;
        this.type = type;
        // The time this object is built, not a time read from the key.
        this.date = new Date();
        if (location != null) {
            this.longitude = location.getLongitude();
            this.latitude = location.getLatitude();
        }
    }

    /**
     * Takes every value as given, with no defaults; a null date stays null.
     */
    public EventEntry(byte[] uid, int type, double longitude, double latitude, Date date) {
        this.uid = uid;
        this.type = type;
        this.longitude = longitude;
        this.latitude = latitude;
        this.date = date;
    }

    public byte[] getUid() {
        return uid;
    }

    public int getType() {
        return type;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The text shown for this type; ReadError for a type not listed above, such as 255.
     */
    public String getDescription(Context context) {
        // Builds the pair and resolves its first entry through the context.
        return context.getString(textAndIcon()[0]);
    }

    /**
     * The drawable for this type, the same one the main menu shows for that action.
     */
    public int getIconResId(Context context) {
        // Returns a resource id, not a drawable; the caller loads it.
        return textAndIcon()[1];
    }

    /**
     * The string and the drawable of this type, in that order.
     */
    private int[] textAndIcon() {
        // A new array is built on every call. Any type without a case, for example 3, falls to the
        // default pair.
        switch (type) {
            case TYPE_COLOR_WRITE:
                return new int[] {R.string.btColor, R.drawable.ic_lightbulb_outline_white_24dp};
            case EVENT_WRITE_IMEI:
                return new int[] {R.string.RecordIEMI, R.drawable.ic_add_smartphone};
            case WRITE_NAME:
                return new int[] {R.string.RecordName, R.drawable.ic_create_white_24dp};
            // The four PIN record types share one label and icon, so the log cannot tell them
            // apart.
            case EVENT_TYPE_PIN_WRITE:
            case WRITE_PIN_4:
            case WRITE_PIN_11:
            case WRITE_PIN_19:
                return new int[] {R.string.title_activity_change_pwd, R.drawable.ic_add_account};
            case EVENT_REMOVE_USER_ACCESS:
                return new int[] {R.string.delete_user, R.drawable.ic_delete_white_24dp};
            case EVENT_WRITE_SOS:
                return new int[] {R.string.SOSmsg, R.drawable.ic_more_horiz_white_24dp};
            case WRITE_SECURITY:
                return new int[] {R.string.SecurityLevel, R.drawable.ic_security_white_24dp};
            case WRITE_STANDBY:
                return new int[] {R.string.ChangeDelaySleep, R.drawable.ic_chrono_unique_key_white};
            default:
                return new int[] {R.string.ReadError, R.drawable.ic_help_outline_grey_24dp};
        }
    }

    /**
     * Equal when uid bytes, type, date and coordinates are equal, so the phone log can find a
     * selected entry again with indexOf and remove.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventEntry)) {
            return false;
        }
        EventEntry other = (EventEntry) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // equals consistent with hashing the boxed doubles.
        return type == other.type
                && Double.compare(longitude, other.longitude) == 0
                && Double.compare(latitude, other.latitude) == 0
                && Arrays.equals(uid, other.uid)
                && Objects.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        // Hashes the uid by contents, matching Arrays.equals, so equal entries always give equal
        // hashes.
        return 31 * Objects.hash(type, longitude, latitude, date) + Arrays.hashCode(uid);
    }
}
