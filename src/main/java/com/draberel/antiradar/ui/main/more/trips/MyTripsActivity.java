/*
 * Lists the trip manager's trips and lets the user open, rename, stop, delete, share and add them,
 * with a multi-select edit mode for bulk removal. The adapter's editModeEnabled flag is the shared
 * switch: it picks which menu is inflated, whether a tap toggles selection or opens the map, and
 * whether a long press shows a per-trip menu. Every change goes through the singleton trip manager
 * and is followed by adapter.update() so the list redraws. Ended trips are addressed by their
 * position in endedTrips(), looked up again right before each rename or removal.
 */
package com.draberel.antiradar.ui.main.more.trips;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.draberel.android_tools.UrlTools;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.trips.Trip;
import com.draberel.antiradar.ui.common.dialog.Dialogs;
import com.draberel.antiradar.ui.common.dialog.EditTextDialog;
import com.draberel.antiradar.ui.core.base.BaseAppCompatActivity;
import com.draberel.antiradar.ui.main.map.TripMapActivity;
import com.draberel.antiradar.ui.main.more.trips.trips_adapter.TripsAdapter;
import com.draberel.antiradar.ui.main.more.trips.trips_adapter.TripsAdapterItemInfo;
import com.parse.ParseObject;

public class MyTripsActivity extends BaseAppCompatActivity
{
    /**
     * Callback run only when the user confirms the removal dialog in askBeforeRemove.
     */
    interface ActionHandler
    {
        void onAction();
    }

    /**
     * Created in init() during onCreate; it holds the edit-mode flag and the current selection,
     * and onCreateOptionsMenu reads it, so init() must run before the first menu is built.
     */
    private TripsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_trips);
        initActionBar();
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // toggleEditMode calls invalidateOptionsMenu, so this runs again on each mode switch and
        // swaps between the two menus.
        if (adapter.editModeEnabled)
        {
            getMenuInflater().inflate(R.menu.my_trips_editing_menu, menu);
            // The select-all checkbox is the menu item's action view; checking it selects every
            // item and unchecking clears the selection.
            final CheckBox checkBox = (CheckBox) menu.findItem(R.id.action_toggle_select_all).getActionView();
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> toggleSelectAll(isChecked));
        }
        else
        {
            getMenuInflater().inflate(R.menu.my_trips_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_edit)
        {
            toggleEditMode();
            return true;
        }

        if (id == R.id.action_add)
        {
            addNewTrip();
            return true;
        }

        if (id == R.id.action_statistic)
        {
            showStatistic();
            return true;
        }

        // Done leaves edit mode through the same toggle used by Edit.
        if (id == R.id.action_done)
        {
            toggleEditMode();
            return true;
        }

        if (id == R.id.action_remove)
        {
            askAndDelete();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void init()
    {
        ListView listView = findViewById(R.id.listViewMyTrips);
        adapter = new TripsAdapter(this, AntiRadarSystem.getInstance().getTripManager());
        listView.setAdapter(adapter);
        listView.setLongClickable(true);
        listView.setOnItemClickListener((adapterView, view, i, l) -> itemClicked(i));
        listView.setOnItemLongClickListener((adapterView, view, i, l) -> itemLongClicked(i));
    }

    /**
     * In edit mode a tap flips the item's selection and redraws; otherwise the tapped trip is
     * opened on the map, unless there is no item info or the activity is finishing.
     */
    private void itemClicked(int index)
    {
        if (adapter.editModeEnabled)
        {
            if (adapter.isSelectedItemAtIndex(index))
            {
                adapter.deselectItem(index);
            }
            else
            {
                adapter.selectItem(index);
            }

            adapter.notifyDataSetChanged();
        }
        else
        {
            TripsAdapterItemInfo itemInfo = adapter.getTripItemInfo(index);

            if (itemInfo != null && !isFinishing())
            {
                // The trip is handed over through a static setter rather than the Intent, so it
                // has to be set before startActivity.
                TripMapActivity.setTrip(itemInfo.getTrip());
                startActivity(new Intent(this, TripMapActivity.class));
            }
        }
    }

    /**
     * Returns false to leave the long press unconsumed in edit mode or when there is no item;
     * returns true once a dialog was attempted.
     */
    private boolean itemLongClicked(int index)
    {
        if (adapter.editModeEnabled)
        {
            return false;
        }

        TripsAdapterItemInfo itemInfo = adapter.getTripItemInfo(index);

        if (itemInfo == null || isFinishing())
        {
            return false;
        }

        // selectedMenuItem maps positions in these arrays to actions, so reordering either array
        // resource changes which action a row runs.
        int menuArrayResId = itemInfo.isCurrentTrip() ? R.array.current_trip_menu : R.array.ended_trip_menu;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setItems(menuArrayResId, (dialogInterface, which) -> selectedMenuItem(which, itemInfo));

        // If the dialog cannot be shown, the exception is logged and the long press is still
        // reported as handled.
        try
        {
            builder.show();
        }
        catch (Exception exception)
        {
            LogWriter.logException(exception);
        }

        return true;
    }

    /**
     * Current trip rows: 0 renames, 1 stops. Ended trip rows: 0 renames, 1 deletes, 2 shares. Any
     * other position does nothing.
     */
    private void selectedMenuItem(int which, TripsAdapterItemInfo itemInfo)
    {
        if (itemInfo.isCurrentTrip())
        {
            switch (which)
            {
                case 0:
                    renameTrip(itemInfo);
                    break;
                case 1:
                    stopTrip();
                    break;
            }
        }
        else
        {
            switch (which)
            {
                case 0:
                    renameTrip(itemInfo);
                    break;
                case 1:
                    deleteTrip(itemInfo);
                    break;
                case 2:
                    shareTrip(itemInfo);
                    break;
            }
        }
    }

    private void renameTrip(TripsAdapterItemInfo selectedItem)
    {
        EditTextDialog dialog = new EditTextDialog(this, getString(R.string.trip_name), null);
        Trip trip = selectedItem.getTrip();
        dialog.setText(trip.getTitle());
        dialog.setHandler(new EditTextDialog.Handler()
        {
            @Override
            public boolean isValidText(String text)
            {
                // Blank names are rejected; for example "   " trims to length 0 and fails.
                return text.trim().length() > 0;
            }

            @Override
            public void onCancelClicked()
            {
            }

            @Override
            public void onOkClicked(String text)
            {
                // The title is written to the trip manager first, then the list is refreshed so it
                // shows the new name.
                setTripTitle(text, selectedItem);
                adapter.update();
            }
        });

        dialog.show(true);
    }

    /**
     * Uses List.indexOf, so the match follows Trip's equals; -1 means the trip is no longer among
     * the ended trips, and callers skip that case.
     */
    private int getEndedTripIndex(Trip trip)
    {
        return AntiRadarSystem.getInstance().getTripManager().endedTrips().indexOf(trip);
    }

    private void setTripTitle(String title, TripsAdapterItemInfo selectedItem)
    {
        // The current trip has its own setter; an ended trip is renamed by its position in
        // endedTrips().
        if (selectedItem.isCurrentTrip())
        {
            AntiRadarSystem.getInstance().getTripManager().setCurrentTripTitle(title);
        }
        else
        {
            int index = getEndedTripIndex(selectedItem.getTrip());

            if (index != -1)
            {
                AntiRadarSystem.getInstance().getTripManager().setTitleForEndedTripAtIndex(title, index);
            }
        }
    }

    private void stopTrip()
    {
        AntiRadarSystem.getInstance().getTripManager().endCurrentTrip();
        adapter.update();
    }

    private void askAndDelete()
    {
        askBeforeRemove(R.string.remove_trips_msg, () -> MyTripsActivity.this.deleteSelectedTrips());
    }

    /**
     * Each removal shifts the positions of later trips, so the index is looked up again for every
     * selected trip instead of being computed once up front. Trips that are not found are skipped,
     * and the selection is cleared afterwards.
     */
    private void deleteSelectedTrips()
    {
        for (Trip selectedTrip : adapter.getSelectedItems())
        {
            int index = getEndedTripIndex(selectedTrip);

            if (index != -1)
            {
                AntiRadarSystem.getInstance().getTripManager().removeEndedTripAtIndex(index);
            }
        }

        adapter.deselectAll();
        adapter.update();
    }

    private void deleteTrip(TripsAdapterItemInfo itemInfo)
    {
        int index = getEndedTripIndex(itemInfo.getTrip());

        if (index != -1)
        {
            AntiRadarSystem.getInstance().getTripManager().removeEndedTripAtIndex(index);
        }

        adapter.update();
    }

    /**
     * Flips the flag, rebuilds the menu and redraws. Leaving edit mode also clears the selection,
     * and the Up button is hidden while editing.
     */
    private void toggleEditMode()
    {
        adapter.editModeEnabled = !adapter.editModeEnabled;
        invalidateOptionsMenu();
        adapter.notifyDataSetChanged();

        if (!adapter.editModeEnabled)
        {
            adapter.deselectAll();
            adapter.update();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(!adapter.editModeEnabled);
        }
    }

    private void askBeforeRemove(int messageResId, ActionHandler actionHandler)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remove_trips_title);
        builder.setMessage(messageResId);
        builder.setCancelable(true);
        // Only the positive button runs the handler; Cancel, Back or an outside touch dismiss the
        // dialog without acting.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> actionHandler.onAction());
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) ->
        {
        });

        try
        {
            builder.show();
        }
        catch (Exception exception)
        {
            LogWriter.logException(exception);
        }
    }

    private void toggleSelectAll(boolean isChecked)
    {
        if (isChecked)
        {
            adapter.selectAll();
        }
        else
        {
            adapter.deselectAll();
        }

        adapter.update();
    }

    private void addNewTrip()
    {
        // The start callback is not assumed to run on the UI thread, so the adapter refresh is
        // posted to the main looper.
        AntiRadarSystem.getInstance().getTripManager().startNewTrip(trip -> new Handler(Looper.getMainLooper()).post(() -> adapter.update()));
    }

    private void showStatistic()
    {
        startActivity(new Intent(this, MyTripsStatisticActivity.class));
    }

    /**
     * Trips without a ParseObject are not shared. Otherwise the object is saved in the background;
     * on success the share page for its objectId is opened, and on failure an error dialog is
     * shown.
     */
    private void shareTrip(TripsAdapterItemInfo info)
    {
        final ParseObject parseObject = info.getTrip().getParseObject();

        if (parseObject == null)
        {
            return;
        }

        parseObject.saveInBackground(e -> {
            LogWriter.log("MyTripsActivity shareTrip: " + e);
            if (e == null) {
                openTripUrl(parseObject.getObjectId());
            } else {
                showError();
            }
        });
    }

    private void openTripUrl(final String objectId) {
        // The Parse objectId is placed into the id query parameter of the share page address.
        final String urlPath = String.format("https://maps-share.example/map/trip?id=%s", objectId);
        final Uri uri = Uri.parse(urlPath);
        UrlTools.openUri(this, uri);
    }

    private void showError() {
        // The save callback is not assumed to run on the UI thread, so the dialog is shown through
        // runOnUiThread.
        runOnUiThread(() -> Dialogs.showErrorDialog(this, getString(R.string.SomethingWasWrong)));
    }
}
