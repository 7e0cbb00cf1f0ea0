/*
 * Shows the phone's stored event log and opens chosen entries on a map. Entries come from
 * EventLogStore. A click shows an entry's date and time, and swiping an entry offers a map item
 * that opens MapsEventsActivity for that entry alone. A long click toggles selection mode. In that
 * mode the list is multi-choice, clicks add or remove entries in selectedEntries, and the map
 * button opens all of them at once. The progress, location and device methods fulfil
 * ActivityCallbacks; this activity overrides no intent handling.
 */
package fmt.evikey.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.nightonke.boommenu.Util;

import fmt.NFC.DataDevice;
import fmt.evikey.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AuthState.AuthStep;
import unnamed.EventEntry;
import unnamed.EventLogStore;
import unnamed.FragmentUtils;
import unnamed.LogAdapter;
import unnamed.MessageToaster;
import unnamed.LocationConnector;
import unnamed.LocationConnector.ConnectionListener;
import unnamed.ProgressDialogFragment;
import unnamed.ThemeManager;

@SuppressWarnings("all")
public class DisplayListPhoneActivity extends AppCompatActivity implements ActivityCallbacks, ConnectionListener {

    private static String TAG = DisplayListPhoneActivity.class.getSimpleName();

    private AppCompatActivity context;
    private DataDevice dataDevice;
    private Location location;

    private LocationConnector locationConnector;
    private EventLogStore repository;

    private LogAdapter adapter;
    private EventEntry selectedEntry;
    /**
     * Created afresh each time selection mode is entered, and read only while selectionMode is
     * true.
     */
    private List<EventEntry> selectedEntries;

    private byte[] key;
    private ProgressDialogFragment progressDialog;
    /**
     * Set to false by initViews and toggled only by a long click.
     */
    private boolean selectionMode;
    private SwipeMenuListView listView;
    private ImageButton mapButton;
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            // Leaving selection mode hides the map button, and setupList reattaches every listener
            // and resets the choice mode. Entries picked so far stay in selectedEntries but are no
            // longer used.
            if (selectionMode) {

                listView.setOnSwipeListener(null);
                mapButton.setVisibility(View.GONE);
                listView.setItemChecked(AdapterView.INVALID_POSITION, true);
                setupList();
                listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

            } else {

                // Entering selection mode starts from an empty selection and switches the list to
                // multiple choice.
                selectedEntries = new ArrayList<>();
                mapButton.setVisibility(View.VISIBLE);
                listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                // The swipe listener installed here has empty callbacks; leaving selection mode
                // removes it again.
                listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

                    @Override
                    public void onSwipeStart(int i) {
                    }

                    @Override
                    public void onSwipeEnd(int i) {
                    }

                });
            }
            // The flag flips after the branch, so each long click alternates between the two
            // modes. Returning true consumes the press, so no item click follows it.
            selectionMode = !selectionMode;
            return true;
        }
    };
    /**
     * Every callback is empty or returns false. Because onCreateActionMode returns false, the
     * action mode is aborted and no contextual bar appears in multi-choice mode.
     */
    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    private SwipeMenuCreator menuCreator = menu -> {

        // The background colour comes from the theme attribute colorPrimaryButton, so it follows
        // whichever theme ThemeManager applied in onCreate.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(R.attr.colorPrimaryButton, typedValue, true);
        @ColorInt int colorPrimary = typedValue.data;

        // Each row gets one map item, 80 dp wide, which menuItemListener sees as index 0.
        SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
        item.setBackground(new ColorDrawable(colorPrimary));
        item.setWidth(Util.dp2px(80));
        item.setIcon(R.drawable.ic_map_white_24dp);
        menu.addMenuItem(item);

    };
    // Swipe actions on list items
    private SwipeMenuListView.OnMenuItemClickListener menuItemListener = (position, menu, index) -> {

        switch (index) {
            case 0:
                // Swipe-to-map is ignored in selection mode, where the map button covers the whole
                // selection instead.
                if (!selectionMode) {
                    selectedEntry = (EventEntry) listView.getItemAtPosition(position);
                    openEventMap(selectedEntry);
                }
                break;

            default:
                break;
        }
        return false;
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // selectedEntry is updated on every click, in either mode.
            selectedEntry = (EventEntry) listView.getItemAtPosition(position);

            if (!selectionMode) {

                // The toast shows day/month/year, then the localised "at" string, then
                // hour:minute:second on a 24-hour clock, both taken from the same entry date.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                MessageToaster.info(getApplicationContext(), dateFormat.format(selectedEntry.getDate()) + " " + context.getResources().getString(R.string.at) + " " + timeFormat.format(selectedEntry.getDate()), Toast.LENGTH_SHORT).show();

            } else {

                Log.d(TAG, "long : " + selectedEntries.indexOf(selectedEntry));

                // Membership is checked with indexOf, which relies on EventEntry.equals. Clicking
                // the same entry twice adds it and then removes it, leaving the selection as it
                // was.
                if ((selectedEntries.indexOf(selectedEntry) == -1)) {

                    selectedEntries.add(selectedEntry);

                } else {

                    selectedEntries.remove(selectedEntry);

                }

            }
        }
    };
    private AuthStep status = AuthStep.NONE;
    private View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            MessageToaster.success(getApplicationContext(), "ok", Toast.LENGTH_SHORT).show();
        }
    };
    private View.OnClickListener mapClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Does nothing outside selection mode. Inside it, an empty or not yet created
            // selection shows a warning instead of opening the map.
            if (selectionMode) {
                if (selectedEntries != null && selectedEntries.size() > 0) {
                    openMap(selectedEntries);

                } else {

                    MessageToaster.warning(getApplicationContext(), getBaseContext().getResources().getString(R.string.dialog_dal_errorEmpty), Toast.LENGTH_SHORT).show();

                }
            }
        }
    };

    /**
     * Wraps one entry in a new list so that single and multiple selections share the openMap path.
     */
    private void openEventMap(EventEntry selectedEntry) {

        List<EventEntry> selectedEntriesAux = new ArrayList<>();
        selectedEntriesAux.add(selectedEntry);
        openMap(selectedEntriesAux);
    }

    private void openMap(List<EventEntry> selectedEntriesAux) {
        Intent mapIntent = new Intent(context, MapsEventsActivity.class);
        // The list is passed as a Serializable extra under eventsLogPhoneList. Callers here pass
        // an ArrayList, which satisfies the cast, and the entries themselves must be serializable
        // for the extra to be written.
        mapIntent.putExtra("eventsLogPhoneList", (Serializable) selectedEntriesAux);
        startActivity(mapIntent);
    }

    private void initViews() {

        TextView title = findViewById(R.id.TV_toolbar);
        mapButton = findViewById(R.id.IB_map);

        title.setText(getResources().getString(R.string.title_activity_unlocking_log));

        listView = findViewById(android.R.id.list);

        // With no stored events, the list is hidden, no adapter or list listener is attached, and
        // the map button gets no click listener.
        if (repository.size() < 1) {

            listView.setVisibility(View.GONE);
        } else {

            adapter = new LogAdapter(this, repository.loadEvents());
            mapButton.setOnClickListener(mapClickListener);
            selectionMode = false;
            setupList();
        }
    }

    private void initServices() {
        // onCreate runs this before initViews because initViews reads repository.
        locationConnector = new LocationConnector(this, this);
        repository = new EventLogStore(this);
    }

    private void setupList() {


        // Choice mode starts as none, which is why the long click listener has to switch it to
        // multiple choice for selection.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        listView.setMultiChoiceModeListener(multiChoiceListener);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(longClickListener);

        listView.setOnItemClickListener(itemClickListener);
        listView.setMenuCreator(menuCreator);
        listView.setOnMenuItemClickListener(menuItemListener);
    }

    @Override
    public AppCompatActivity getActivity() {

        return this.context;
    }

    @Override
    public DataDevice getDataDevice() {

        return dataDevice;
    }

    @Override
    public void onStateChanged(AuthStep status) {

        // Only records the step; reaching NONE clears nothing in this activity.
        this.status = status;
    }

    @Override
    public void showProgressDialog(boolean cancelOnTouchOutside, DialogInterface.OnCancelListener listener, String title, String message, String progressInfo, int max) {
        // Every call creates a fresh fragment and overwrites progressDialog, so later progress
        // calls reach only the latest one.
        progressDialog = ProgressDialogFragment.newInstance(this, cancelOnTouchOutside, listener, title, message,
                progressInfo, max);
        progressDialog.show(getFragmentManager(), "displayProgressDialog");
    }


    @Override
    public void setPendingBytes(byte[] bytes) {

        this.key = bytes;
    }


    @Override
    public void setLocation(Location location) {

        // A null location is ignored, so getLocation keeps returning the last non-null value.
        if (location != null) {
            this.location = location;
        }

    }


    @Override
    public void updateProgress(int i) {

        // Nothing in this activity shows a dialog by itself, so progressDialog is set only after a
        // caller has used showProgressDialog.
        progressDialog.setProgress(i, true);
    }


    @Override
    public Location getLocation() {

        return location;
    }

    @Override
    public void dismissProgressDialog() {

        Log.d(this.getClass().getSimpleName(), "destroyProgressDialog()");
        if (progressDialog == null) {

            return;
        }

        // Only a dialog that is attached and showing is dismissed, so repeated calls do nothing.
        if (progressDialog.getDialog() != null && progressDialog.getDialog().isShowing()) {

            progressDialog.dismiss();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        FragmentUtils.attachActivity(this);
        ThemeManager.getInstance().applyTheme(this);
        // initViews looks up TV_toolbar, IB_map and the list in this layout, so they must be
        // present in it.
        setContentView(R.layout.activity_get_pairings_list_evikey);
        this.context = this;

        this.initServices();
        this.initViews();

    }
}
