/*
 * Shows the recorder's DVR recordings in a list. Tapping a recording opens it in the player, a
 * long press offers lock, export or delete, and an edit mode allows deleting several at once with
 * select-all. onCreate loads the shared storage if needed and wires the adapter. Edit mode is the
 * adapter's editModeEnabled flag, which the options menu, click handlers and action bar all read,
 * so each change of it is followed by invalidateOptionsMenu and a data refresh. Export either
 * copies the file unchanged or, when settings enable overlays, burns a generated SRT into the
 * video with FFmpeg, showing a non-cancelable progress dialog meanwhile and notifying the media
 * scanner on success.
 */
package com.draberel.antiradarbasemodule.ui.activity.dvr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.settings.Settings;
import com.draberel.antiradarbasemodule.logic.recorder.RecordStorageItem;
import com.draberel.antiradarbasemodule.logic.recorder.RecorderExportHelper;
import com.draberel.antiradarbasemodule.logic.recorder.RecorderStorage;
import com.draberel.antiradarbasemodule.ui.activity.base.BaseAppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class DVRRecordsListActivity extends BaseAppCompatActivity {
    /**
     * Callback run when the user confirms the removal dialog; askAndDelete passes one that deletes
     * the selected records.
     */
    interface ActionHandler {
        void onAction();
    }

    /**
     * Created by showProgress and cleared by hideProgress; hideProgress dismisses it without a
     * null check, so each hide must follow a show.
     */
    private ProgressDialog loadingDialog;
    private DVRRecordsAdapter adapter;
    private TextView noItemsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dvr_records_list);
        initActionBar();

        // Storage comes from the AntiRadarSystem singleton, so records loaded once are reused when
        // the activity is opened again.
        RecorderStorage storage = AntiRadarSystem.getInstance().getRecorder().getStorage();
        if (!storage.isLoaded()) {
            storage.loadRecordsInfo(this);
        }

        // init must run first, since checkItemsCount reads both the adapter and the placeholder
        // view it sets up.
        init(storage);
        checkItemsCount();

        // A font registration failure is only printed; the list still works.
        try {
            RecorderExportHelper.registerAppFont(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu, so an empty list offers no edit or remove actions;
        // invalidateOptionsMenu reruns this check after deletions.
        if (adapter.getItemCount() == 0) {
            return false;
        }

        if (adapter.editModeEnabled) {
            getMenuInflater().inflate(R.menu.dvr_records_list_editing_menu, menu);

            // The select-all checkbox is the menu item's action view, so its listener is attached
            // again each time the editing menu is inflated.
            CheckBox selectAllActionBox = (CheckBox)menu.findItem(R.id.action_toggle_select_all).getActionView();
            selectAllActionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    toggleSelectAll(isChecked);
                }
            });

        } else {
            getMenuInflater().inflate(R.menu.dvr_records_list_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Both ids flip the mode, so either item leaves whichever mode is current.
        if (itemId == R.id.action_edit) {
            toggleEditMode();
            return true;
        }

        if (itemId == R.id.action_done) {
            toggleEditMode();
            return true;
        }

        if (itemId == R.id.action_remove) {
            askAndDelete();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving edit mode clears the selection, so the next edit session starts with nothing
     * selected.
     */
    private void toggleEditMode() {
        setEditingMode(!adapter.editModeEnabled);
        adapter.notifyDataSetChanged();

        if (!adapter.editModeEnabled) {
            adapter.deselectAll();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again and swap between the normal and
     * editing menu resources. The up button is hidden while editing, and a missing support action
     * bar is only logged.
     */
    private void setEditingMode(boolean enable) {
        adapter.editModeEnabled = enable;
        invalidateOptionsMenu();

        ActionBar actionBar = getSupportActionBar();
        try {
            actionBar.setDisplayHomeAsUpEnabled(!adapter.editModeEnabled);
        } catch (NullPointerException e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Applies the select-all checkbox state to every row, then redraws the list so the row
     * checkmarks follow.
     */
    private void toggleSelectAll(boolean value) {
        if (value) {
            adapter.selectAll();
        } else {
            adapter.deselectAll();
        }
        adapter.notifyDataSetChanged();
    }

    private void askAndDelete() {
        askBeforeRemove(R.string.dvr_records_list_remove_msg, new ActionHandler() {
            @Override
            public void onAction() {
                deleteSelected();
            }
        });
    }

    /**
     * The cancel button has no listener and only dismisses the dialog. If showing fails, the error
     * is logged and the handler never runs, so nothing is deleted.
     */
    private void askBeforeRemove(int msgId, final ActionHandler handler) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.dvr_records_list_remove_title);
        dialogBuilder.setMessage(msgId);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.onAction();
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);

        try {
            dialogBuilder.show();
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Rows forward taps and long presses back to this activity, so all selection and action logic
     * stays here rather than in the adapter.
     */
    private void init(RecorderStorage storage) {
        noItemsView = findViewById(R.id.dvr_records_list_noitems_eholder);

        adapter = new DVRRecordsAdapter(this, storage);
        adapter.setClickListener(new DVRRecordsAdapter.DVRRecordsAdapterClickListener() {
            @Override
            public void onClick(int position) {
                itemClicked(position);
            }

            @Override
            public boolean onLongClick(int position) {
                return itemLongClicked(position);
            }
        });

        RecyclerView recyclerView = findViewById(R.id.dvr_records_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * In edit mode a tap toggles that row's selection. Otherwise the player gets every record's
     * path plus the tapped index, so it can move between recordings; tapping the third of five
     * sends five paths and index 2.
     */
    private void itemClicked(int position) {
        if (adapter.editModeEnabled) {
            if (adapter.isSelectedItemAtIndex(position)) {
                adapter.deselectItem(position);
            } else {
                adapter.selectItem(position);
            }
            adapter.notifyDataSetChanged();
            return;
        }

        ArrayList<String> files = new ArrayList<>();
        for (RecordStorageItem item : adapter.getRecords()) {
            files.add(item.getFile().toString());
        }

        Intent intent = new Intent();
        intent.setClass(this, DVRPlayerActivity.class);
        intent.putExtra("filesList", files);
        intent.putExtra("currentSelected", position);
        startActivity(intent);
    }

    /**
     * Returning false leaves the long press unconsumed, which happens in edit mode, for a missing
     * item, or while the activity is finishing.
     */
    private boolean itemLongClicked(int position) {
        if (adapter.editModeEnabled) {
            return false;
        }

        final RecordStorageItem selectedItem = adapter.getItemAtIndex(position);
        if (selectedItem == null) {
            return false;
        }

        if (isFinishing()) {
            return false;
        }

        // The dialog reports the tapped row's position as which, so this array order must match
        // the switch cases below: 0 lock or unlock, 1 export, 2 delete.
        final CharSequence[] actions = new CharSequence[3];
        if (selectedItem.isLocked()) {
            actions[0] = getString(R.string.dvr_records_list_action_unlock);
        } else {
            actions[0] = getString(R.string.dvr_records_list_action_lock);
        }
        actions[1] = getString(R.string.dvr_records_list_action_export);
        actions[2] = getString(R.string.dvr_records_list_action_delete);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        toggleLock(selectedItem);
                        adapter.notifyDataSetChanged();
                        break;

                    case 1:
                        exportFile(selectedItem);
                        break;

                    case 2:
                        deleteFile(selectedItem);
                        // If this deletion emptied the list, edit mode is switched off and the
                        // empty placeholder is shown.
                        checkIsNeedsEditMode();
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        });

        try {
            builder.show();
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        return true;
    }

    /**
     * Removes every selected record through the adapter, then leaves edit mode if nothing remains.
     */
    private void deleteSelected() {
        List<RecordStorageItem> selectedItems = adapter.getSelectedItems();
        adapter.removeItems(selectedItems);
        adapter.notifyDataSetChanged();

        checkIsNeedsEditMode();
    }

    private void toggleLock(RecordStorageItem item) {
        adapter.toggleLock(item);
    }

    private void  deleteFile(RecordStorageItem item) {
        adapter.removeItem(item);
    }

    /**
     * Builds the FFmpeg argument list. -y overwrites the output, and -vf subtitles burns the SRT
     * into the frames with a forced font size and colour. The output is forced to mp4, with the
     * ultrafast preset and CRF 27 favouring encoding speed. max_muxing_queue_size raises the
     * muxer's packet buffer to 1024.
     */
    private ArrayList<String> createCommand(File sourceFile, File subtitleFile, File output) {
        String filePath = sourceFile.getPath();
        String subtitlePath = subtitleFile.getPath();
        String outputPath = output.getPath();

        ArrayList<String> cmd = new ArrayList<>();

        cmd.add("-y");
        cmd.add("-i");
        cmd.add(filePath);

        cmd.add("-vf");
        String subtitle_argument = String.format("subtitles='%s':force_style='Fontsize=8,PrimaryColour=&HCCCC00&'", subtitlePath);
        cmd.add(subtitle_argument);

        cmd.add("-f");
        cmd.add("mp4");
        cmd.add("-preset");
        cmd.add("ultrafast");
        cmd.add("-crf");
        cmd.add("27");

        cmd.add("-max_muxing_queue_size");
        cmd.add("1024");

        cmd.add(outputPath);
        return cmd;
    }

    /**
     * Each enabled overlay sets the bit whose index is the matching RecorderExportHelper constant;
     * with date and speed enabled the mask is (1 << Overlay_Date) | (1 << Overlay_Speed). A zero
     * mask selects a plain copy.
     */
    private int getOverlayMask() {
        int mask = 0;
        Settings settings = AntiRadarSystem.getInstance().getSettings();
        if (settings.getDVROverlayDateEnabled()) {
            mask |= 1 << RecorderExportHelper.Overlay_Date;
        }
        if (settings.getDVROverlayCoordEnabled()) {
            mask |= 1 << RecorderExportHelper.Overlay_Coords;
        }
        if (settings.getDVROverlaySpeedEnabled()) {
            mask |= 1 << RecorderExportHelper.Overlay_Speed;
        }
        return mask;
    }

    private void exportFile(RecordStorageItem item) {
        int overlayMask = getOverlayMask();

        // Exports go to a folder at the external storage root. A failed mkdir is only logged, and
        // the later write to that folder then fails.
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Antiradar M DVR");
        if (!directory.exists()) {
            if (!directory.mkdir()) {
                LogWriter.log("DVRRecordsListActivity. Failed to create directory");
            }
        }

        // The export keeps the source's file name, and any earlier export with that name is
        // deleted first, so a new export replaces it.
        File output = new File(directory, item.getFile().getName());

        if (output.exists()) {
            if (output.delete()) {
                LogWriter.log("DVRRecordsListActivity. Export. Removed previous output");
            } else {
                LogWriter.log("DVRRecordsListActivity. Export. Can't remove previous output");
            }
        }

        if (overlayMask == 0) {
            exportWithoutOverlay(item, output);
        } else {
            exportWithOverlay(item, output, overlayMask);
        }
    }

    /**
     * Copies the recording on a background thread in 1 KB chunks. The result is posted back to the
     * UI thread, because the dialog and toasts must be touched there.
     */
    private void exportWithoutOverlay(final RecordStorageItem item, final File output) {
        showProgress();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                boolean copied = false;
                String error = null;
                try (InputStream in = new FileInputStream(item.getFile());
                     OutputStream out = new FileOutputStream(output)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of file, which ends the loop.
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                    copied = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    error = e.toString();
                    // The streams are already closed here, so an incomplete output can be removed.
                    if (output.exists() && !output.delete()) {
                        LogWriter.log("DVRRecordsListActivity. Export. Can't remove incomplete output");
                    }
                }
                // Copied into final locals so the UI-thread runnable can capture them.
                final boolean success = copied;
                final String failure = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (success) {
                            exportSuccessfull(output);
                        } else {
                            Toast.makeText(DVRRecordsListActivity.this, failure, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * The SRT is generated first; a null result shows an error and starts nothing. FFmpeg then
     * runs asynchronously.
     */
    private void exportWithOverlay(RecordStorageItem item, final File output, int overlayMask) {
        final File srt = RecorderExportHelper.createSrt(this, item, overlayMask);
        if (srt == null) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<String> cmd = createCommand(item.getFile(), srt, output);

        FFmpeg ffmpeg = FFmpeg.getInstance(this);
        if (ffmpeg.isSupported()) {
            showProgress();
            ffmpeg.execute(cmd.toArray(new String[0]), new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(String message) {
                    LogWriter.log("FFMPEG onProgress: " + message);
                }

                @Override
                public void onFailure(String message) {
                    LogWriter.log("FFMPEG onFailure: " + message);
                    // Removes a partially written output so a broken file is not left in the
                    // export folder.
                    output.delete();
                    Toast.makeText(DVRRecordsListActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String message) {
                    exportSuccessfull(output);
                }

                @Override
                public void onFinish() {
                    // onFinish follows both success and failure, so the temporary SRT is removed
                    // and the progress dialog closed in either case.
                    srt.delete();
                    hideProgress();
                }
            });
        } else {
            // When FFmpeg is unsupported, this is only logged and no progress dialog is shown.
            LogWriter.log("FFMPEG NOT SUPPORTED");
        }
    }

    /**
     * Broadcasts a scan request so media apps pick up the new file; the else branch sends a
     * media-mounted broadcast for the same file instead.
     */
    private void notifyMediaStorage(File output) {
        Uri uri = Uri.fromFile(output);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(uri);
            sendBroadcast(mediaScanIntent);
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
        }
    }

    /**
     * The toast appends the output path so the user can find the exported file.
     */
    private void exportSuccessfull(File output) {
        Toast.makeText(this, getString(R.string.dvr_records_list_export_success) + ". " + output.getPath(), Toast.LENGTH_LONG).show();
        notifyMediaStorage(output);
    }

    /**
     * The dialog cannot be cancelled, so it blocks the list until hideProgress runs at the end of
     * the export.
     */
    private void showProgress() {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.dvr_records_list_export_progress));

        loadingDialog.show();
    }

    private void hideProgress() {
        loadingDialog.dismiss();
        loadingDialog = null;
    }

    /**
     * Shows the placeholder only when the adapter has no rows.
     */
    private void checkItemsCount() {
        if (adapter.getItemCount() == 0) {
            noItemsView.setVisibility(View.VISIBLE);
        } else {
            noItemsView.setVisibility(View.GONE);
        }
    }

    /**
     * Only an empty list triggers this, turning off edit mode and showing the placeholder;
     * otherwise it does nothing.
     */
    private void checkIsNeedsEditMode() {
        if (adapter.getItemCount() == 0) {
            setEditingMode(false);
            checkItemsCount();
        }
    }
}
