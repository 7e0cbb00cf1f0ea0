/*
 * Binds the phone's log entries to item_log rows. Icon and text come from EventEntry's type
 * mapping, and the date is formatted in the default locale. The given list is copied into the
 * adapter's own.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import fmt.evikey.R;

/**
 * The phone's event log, one row per EventEntry with its icon, description and date. The item is
 * the EventEntry.
 */
public class LogAdapter extends ArrayAdapter<EventEntry> {

    public LogAdapter(Context context, List<EventEntry> events) {
        // A fresh list goes to the superclass, so later adds and removes leave the caller's list
        // unchanged.
        super(context, R.layout.item_log, new ArrayList<EventEntry>());
        // loadEvents returns null when the table is empty or the query fails.
        if (events != null) {
            addAll(events);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused. Every field is rewritten below, so no earlier entry shows
        // through.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.item_log, parent, false);
        }
        EventEntry event = getItem(position);

        ((ImageView) row.findViewById(R.id.item_icon)).setImageResource(event.getIconResId(getContext()));
        ((TextView) row.findViewById(R.id.item_text)).setText(event.getDescription(getContext()));
        // An entry with a null date shows a blank date rather than failing in format.
        String date = event.getDate() == null ? ""
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(event.getDate());
        ((TextView) row.findViewById(R.id.item_date)).setText(date);
        return row;
    }
}
