/*
 * Shows stored pairing keys as item_pairing_key rows with the key's name and a medium date with
 * short time. Callers can append more keys later through addKeys.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import fmt.evikey.R;

/**
 * The paired keys, one row per key with its name and pairing date. The item is the PairingKey.
 * The adapter keeps its own list, so clear does not empty the list it was given.
 */
public class KeyListAdapter extends ArrayAdapter<PairingKey> {

    public KeyListAdapter(Context context, List<PairingKey> keys) {
        super(context, R.layout.item_pairing_key, new ArrayList<PairingKey>());
        // Goes through addKeys, so a null list gives an empty adapter.
        addKeys(keys);
    }

    /**
     * Appends keys. A null list, which loadKeys returns once the store is empty, adds nothing.
     */
    public void addKeys(List<PairingKey> keys) {
        if (keys != null) {
            addAll(keys);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Inflates only when no recycled row is passed in. A reused row has both texts
            // overwritten, so no earlier key's values remain.
            row = LayoutInflater.from(getContext()).inflate(R.layout.item_pairing_key, parent, false);
        }
        PairingKey key = getItem(position);

        ((TextView) row.findViewById(R.id.item_text)).setText(key.getName());
        // A key built without a date shows an empty date.
        String date = key.getDate() == null ? ""
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(key.getDate());
        ((TextView) row.findViewById(R.id.item_date)).setText(date);
        return row;
    }
}
