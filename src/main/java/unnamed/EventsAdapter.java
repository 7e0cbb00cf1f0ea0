/*
 * Binds the key's events to rows of item_event. The given list is copied into the adapter's own,
 * so later adapter changes leave the caller's list alone.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fmt.evikey.R;

/**
 * The key's history as read by ReadEventsTask: one row per event with its icon, message and
 * powered time.
 */
public class EventsAdapter extends ArrayAdapter<EventInfo> {

    public EventsAdapter(Context context, List<EventInfo> events) {
        super(context, R.layout.item_event, new ArrayList<EventInfo>());
        if (events != null) {
            // A null list leaves the adapter empty instead of throwing.
            addAll(events);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused and only a missing row is inflated. All three fields are
        // rewritten below, so nothing from an earlier event remains.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.item_event, parent, false);
        }
        EventInfo event = getItem(position);

        ((ImageView) row.findViewById(R.id.item_icon)).setImageDrawable(event.getEventIcon());
        ((TextView) row.findViewById(R.id.item_text)).setText(event.getEventMessage());
        ((TextView) row.findViewById(R.id.item_date)).setText(event.formatPoweredTime());
        return row;
    }
}
