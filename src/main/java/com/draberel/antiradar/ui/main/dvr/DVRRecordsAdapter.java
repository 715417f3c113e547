/*
 * RecyclerView adapter over the records that RecorderStorage holds. Each cell shows a record's
 * name, size, duration, lock icon and a preview thumbnail, or a deleted mark when its file is
 * gone. Records are read live from storage on every call, so indexes follow the storage list, and
 * removal and lock changes go to storage and are saved right away. The adapter also keeps the
 * selection used in edit mode. Previews are PNG files in a "previews" folder. When one is missing,
 * binding starts a background job that grabs a video frame, writes the PNG and then rebinds the
 * row on the UI thread, where getImage finds the new file.
 */
package com.draberel.antiradar.ui.main.dvr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.image.ImageTools;
import com.draberel.antiradar.logic.common.tools.FileTools;
import com.draberel.antiradar.logic.recorder.RecordStorageItem;
import com.draberel.antiradar.logic.recorder.RecorderStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DVRRecordsAdapter extends RecyclerView.Adapter
{
    private static final String TAG = DVRRecordsAdapter.class.getSimpleName();

    private final Context context;
    private final RecorderStorage storage;
    /**
     * Selected records, matched with indexOf (equals). selectAll and deselectAll replace the list,
     * so a list taken earlier from getSelectedItems no longer follows later selection changes.
     */
    private List<RecordStorageItem> selectedItems;
    /**
     * Records with a preview job running. It is changed only from binding and from the
     * runOnUiThread block, so a plain list is used.
     */
    private final List<RecordStorageItem> loadingItems;
    /**
     * Records whose preview could not be made. They are never queued again and show no spinner.
     * The list is synchronized because background jobs add to it while binding reads it.
     */
    private final List<RecordStorageItem> withoutPreview;
    private DVRRecordsAdapterClickListener clickListener;
    /**
     * Read during binding, so changing it affects only cells bound afterwards.
     */
    boolean editModeEnabled;

    interface DVRRecordsAdapterClickListener {
        void onClick(int index);
        /**
         * The returned boolean is passed back as the view's long-click result; the menu button
         * calls this too and ignores the result.
         */
        boolean onLongClick(int index);
    }

    DVRRecordsAdapter(@NonNull Context context, @NonNull RecorderStorage storage) {
        super();
        this.context = context;
        this.storage = storage;
        this.selectedItems = new ArrayList<>();
        this.loadingItems = new ArrayList<>();
        this.withoutPreview = Collections.synchronizedList(new ArrayList<>());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dvr_record_cell, parent, false);
        return new DVRRecordCell(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Guards against a bind for a position the storage list no longer has.
        if (position >= this.getRecords().size()) {
            return;
        }
        final RecordStorageItem item = this.getRecords().get(position);
        DVRRecordCell cell = (DVRRecordCell) holder;

        // The click lambdas capture the position from this bind, not a position looked up when the
        // click happens.
        cell.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onClick(position);
        });

        cell.itemView.setOnLongClickListener(v -> {
            if (clickListener != null) {
                return clickListener.onLongClick(position);
            }
            return false;
        });

        //Name
        cell.title.setText(FileTools.getFileNameWithoutExtension(item.getFile()));

        //Размер
        if (item.getFile().exists()) {
            cell.infoContainer.setVisibility(View.VISIBLE);
            cell.imageContainer.setVisibility(View.VISIBLE);
            cell.deletedMark.setVisibility(View.GONE);

            cell.size.setText(item.fileSizeString(context));
            cell.duration.setText(item.getFileDurationFormatted(context));
            // Showing icon if record is locked
            boolean recordLocked = item.isLocked();
            cell.lockStateIcon.setVisibility(recordLocked ? View.VISIBLE : View.GONE);

            //Preview image
            final Bitmap image = this.getImage(item);
            if (image != null) {
                cell.imageView.setImageBitmap(image);
                cell.loadBar.setVisibility(View.GONE);
            } else {
                cell.imageView.setImageBitmap(null);
                // A spinner and a load job appear only for records that haven't failed before;
                // records that failed show an empty image and no spinner.
                if (withoutPreview.indexOf(item) == -1) {
                    this.loadPreview(item);
                    cell.loadBar.setVisibility(View.VISIBLE);
                } else {
                    cell.loadBar.setVisibility(View.GONE);
                }
            }
        } else {
            cell.imageContainer.setVisibility(View.GONE);
            cell.infoContainer.setVisibility(View.GONE);
            cell.deletedMark.setVisibility(View.VISIBLE);
        }


        // The old listener is cleared first; otherwise setChecked on a recycled cell would fire it
        // and select or deselect the record that cell showed before.
        cell.checkBox.setOnCheckedChangeListener(null);

        if (editModeEnabled) {
            cell.menuButton.setVisibility(View.GONE);
            //CheckBox
            cell.checkBox.setVisibility(View.VISIBLE);
            cell.checkBox.setChecked(this.isSelectedItem(item));
            cell.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) this.selectItem(item);
                else this.deselectItem(item);
            });
        } else {
            cell.checkBox.setVisibility(View.GONE);
            cell.menuButton.setVisibility(View.VISIBLE);
            // Outside edit mode the menu button triggers the same callback as a long press.
            cell.menuButton.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onLongClick(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.getRecords().size();
    }

    List<RecordStorageItem> getRecords() {
        return this.storage.getItems();
    }

    //* -----------------  Select / Deselect   ---------------------- *//

    private void selectItem(RecordStorageItem item) {
        int index = this.selectedItems.indexOf(item);
        // indexOf check keeps a record from being added twice.
        if (index == -1) this.selectedItems.add(item);
    }

    void selectItem(int index) {
        selectItem(this.getRecords().get(index));
    }

    private void deselectItem(RecordStorageItem item) {
        this.selectedItems.remove(item);
    }

    void deselectItem(int index) {
        // Nothing happens when the record at index is not selected.
        boolean selected = this.isSelectedItemAtIndex(index);
        if (selected) {
            RecordStorageItem item = this.getRecords().get(index);
            this.selectedItems.remove(item);
        }
    }

    void selectAll() {
        // Copies the current records, so records added to storage later are not selected.
        this.selectedItems = new ArrayList<>(this.getRecords());
    }

    void deselectAll() {
        this.selectedItems = new ArrayList<>();
    }

    boolean isSelectedItemAtIndex(int index) {
        RecordStorageItem storageItem = this.getRecords().get(index);
        return (this.selectedItems.indexOf(storageItem) >= 0);
    }

    RecordStorageItem getItemAtIndex(int index) {
        return this.getRecords().get(index);
    }

    private boolean isSelectedItem(RecordStorageItem item) {
        return (this.selectedItems.indexOf(item) >= 0);
    }

    List<RecordStorageItem> getSelectedItems() {
        return this.selectedItems;
    }

    //* -----------------  Click listener  ---------------------- *//

    void setClickListener(DVRRecordsAdapterClickListener listener) {
        this.clickListener = listener;
    }

    //* -----------------  Removing  ---------------------- *//

    void removeItem(RecordStorageItem item) {
        this.storage.removeItem(item);
        // Saves once per removal; removeItems saves a single time after the whole batch.
        this.storage.saveRecordsInfo();
    }

    void removeItems(List<RecordStorageItem> items) {
        for (RecordStorageItem item : items) {
            this.storage.removeItem(item);
        }
        this.storage.saveRecordsInfo();
    }

    //* -----------------  Other actions  ---------------------- *//

    void toggleLock(RecordStorageItem item) {
        // Flips the lock state and saves it at once, so the lock icon and storage stay in step.
        item.setLocked(!item.isLocked());
        this.storage.saveRecordsInfo();
    }


    //* -----------------  Preview image data  ---------------------- *//

    private Bitmap getImage(RecordStorageItem item) {
        File file = this.previewFileForItem(item);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // decodeFile gives null for an unreadable file, which binding treats like a missing
            // preview and queues a new load.
            return BitmapFactory.decodeFile(file.toString(), options);
        } else {
            return null;
        }
    }

    private File previewFileForItem(RecordStorageItem item) {
        String fileName = FileTools.getFileNameWithoutExtension(item.getFile());
        // Colons in the record name become underscores, e.g. "a:b" gives "a_b.png" in the previews
        // folder.
        fileName = fileName.replace(":", "_");

        File directory = getPreviewsFolder(this.context);
        return new File(directory, fileName + ".png");
    }

    //* -----------------  Preview image loading   ---------------------- *//

    private void loadPreview(final RecordStorageItem item) {
        // Skips records whose job is already running, since binding can happen again before the
        // file exists.
        if (loadingItems.indexOf(item) == -1) {
            loadingItems.add(item);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    generatePreview(item);
                }
            };
            // AsyncTask.execute uses the shared serial executor, so previews are made one at a
            // time off the UI thread.
            AsyncTask.execute(runnable);
        }
    }


    /**
     * Runs in the background. Any failure, whether a frame-grab error or a write failure, marks
     * the record as having no preview. The context must be an Activity because the final step is
     * posted with runOnUiThread.
     */
    private void generatePreview(final RecordStorageItem item) {
        File file = previewFileForItem(item);
        Bitmap bitmap;
        String itemPath = item.getItemPath();
        try {
            bitmap = ImageTools.retriveVideoFrameFromVideo(itemPath);
        } catch (Throwable e) {
            e.printStackTrace();
            bitmap = null;
        }
        if (bitmap != null) {

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
            wm.getDefaultDisplay().getMetrics(metrics);
            float scaleW = metrics.scaledDensity;
            float scaleH = metrics.scaledDensity;

            int previewWidth = 80;
            int frameWidth = bitmap.getWidth();
            float ratio = bitmap.getHeight() / (float) frameWidth;
            // Width is 80 times scaledDensity and height keeps the frame's aspect ratio: a
            // 1920x1080 frame with scaledDensity 2.0 gives ratio 0.5625, width 160 and height 90.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (previewWidth * scaleW), (int) (previewWidth * ratio * scaleH), false);

            // If the folder couldn't be created, opening this stream fails with an IOException and
            // the record is marked as having no preview.
            try (FileOutputStream out = new FileOutputStream(file)) {
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
                this.withoutPreview.add(item);
            }
        } else {
            this.withoutPreview.add(item);
        }

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the UI thread the loading mark is cleared and the row is found by its current
                // index, since the list may have shifted while the job ran.
                loadingItems.remove(item);
                notifyItemChanged(getRecords().indexOf(item));
            }
        });
    }

    private static File getPreviewsFolder(Context context) {
        File dvrDir = RecorderStorage.getDvrDir(context);
        File previews = new File(dvrDir, "previews");
        // Creates the folder when missing; a failed mkdirs is only logged and the same File is
        // still returned.
        if (!previews.exists()) {
            if (!previews.mkdirs()) {
                Log.d(TAG, "Can't create previews folder");
            }
        }
        return previews;
    }

    /**
     * Holds a cell's subviews once, so binding doesn't repeat findViewById for each record.
     */
    private static class DVRRecordCell extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView size;
        private final TextView duration;
        private final ImageView imageView;
        private final CheckBox checkBox;
        private final ImageButton menuButton;
        private final ProgressBar loadBar;
        private final TextView deletedMark;
        private final View infoContainer;
        private final View imageContainer;
        private final ImageView lockStateIcon;

        private DVRRecordCell(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.dvr_record_cell_title);
            size = (TextView) view.findViewById(R.id.dvr_record_cell_size);
            duration = (TextView) view.findViewById(R.id.dvr_record_cell_duration);
            imageView = (ImageView) view.findViewById(R.id.dvr_record_cell_image);
            checkBox = view.findViewById(R.id.dvr_record_cell_checkBox);
            menuButton = view.findViewById(R.id.dvr_record_list_cell_menu_button);
            loadBar = view.findViewById(R.id.dvr_record_cell_loading);
            deletedMark = view.findViewById(R.id.dvr_record_cell_text_deleted);
            infoContainer = view.findViewById(R.id.dvr_record_cell_info_container);
            imageContainer = view.findViewById(R.id.dvr_record_cell_image_container);
            lockStateIcon = view.findViewById(R.id.dvr_lock_state_icon);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }
    }
}
