/*
 * Shows the recordings held by a RecorderStorage in a RecyclerView, with each row giving the file
 * name, size, duration, lock state and a thumbnail, or a deleted mark once the file is gone.
 * Thumbnails are read as PNG files from a "previews" folder under the DVR directory. When a
 * thumbnail is missing, binding starts a background task that grabs a video frame, scales it,
 * writes the PNG and then rebinds the row. Three item lists hold state shared by binding and those
 * tasks: the edit-mode selection, previews being made, and items whose preview failed so they are
 * not retried. Taps, long taps and the menu button are passed by position to an outside listener,
 * and removals and lock changes are saved back to storage.
 */
package com.draberel.antiradarbasemodule.ui.activity.dvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.FileTools;
import com.draberel.antiradarbasemodule.logic.common.ImageTools;
import com.draberel.antiradarbasemodule.logic.recorder.RecordStorageItem;
import com.draberel.antiradarbasemodule.logic.recorder.RecorderStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DVRRecordsAdapter extends RecyclerView.Adapter {

    /**
     * Source of all rows; every position is an index into the list returned by storage.getItems(),
     * which is fetched again on each access.
     */
    private RecorderStorage storage;
    /**
     * Rows checked in edit mode, matched with indexOf (so by equals) rather than by position.
     */
    private List<RecordStorageItem> selectedItems;
    /**
     * Items whose CreatePreviewTask is still running. loadPreview adds to it and onPostExecute
     * removes from it, both on the main thread, so rebinding a row does not start a second task
     * for the same item.
     */
    private List<RecordStorageItem> loadingItems;
    /**
     * Items for which no preview could be made. Background tasks add to it, which is why the
     * constructor wraps it as a synchronized list; binding reads it to skip the spinner and any
     * new task.
     */
    private List<RecordStorageItem> withoutPreview;

    /**
     * Read only while binding, so rows already on screen keep their old look until they are bound
     * again.
     */
    boolean editModeEnabled;

    private Context context;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.dvr_record_cell, parent, false);
        return new DVRRecordCell(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Skips a position past the end of the current storage list, leaving the recycled row as
        // it was.
        if (position >= getRecords().size()) {
            return;
        }

        RecordStorageItem record = getRecords().get(position);

        DVRRecordCell recordCell = (DVRRecordCell) viewHolder;
        // Captured at bind time, so the listeners below report the index the row had when it was
        // last bound.
        final int pos = position;
        recordCell.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(pos);
                }
            }
        });

        recordCell.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (clickListener != null) {
                    return clickListener.onLongClick(pos);
                }
                return false;
            }
        });



        recordCell.title.setText(FileTools.getFileNameWithoutExtension(record.getFile()));

        // A record whose file is missing stays in the list but shows only its title and the
        // deleted mark.
        if (record.getFile().exists()) {
            recordCell.infoContainer.setVisibility(View.VISIBLE);
            recordCell.imageContainer.setVisibility(View.VISIBLE);
            recordCell.deletedMark.setVisibility(View.GONE);
            recordCell.size.setText(record.fileSizeString(context));
            recordCell.duration.setText(record.getFileDuration(context));
            recordCell.lockStateIcon.setVisibility(record.isLocked() ? View.VISIBLE : View.GONE);

            // Decoded from disk on the main thread on every bind; only a missing PNG leads to
            // generating one.
            Bitmap image = getImage(record);
            // Cleared first so a recycled row never keeps the previous record's thumbnail.
            recordCell.imageView.setImageDrawable(null);
            if (image != null) {
                recordCell.imageView.setImageBitmap(image);
                recordCell.loadBar.setVisibility(View.GONE);
            } else if (withoutPreview.indexOf(record) == -1) {
                loadPreview(record);
                recordCell.loadBar.setVisibility(View.VISIBLE);
            } else {
                recordCell.loadBar.setVisibility(View.GONE);
            }
        } else {
            recordCell.imageContainer.setVisibility(View.GONE);
            recordCell.infoContainer.setVisibility(View.GONE);
            recordCell.deletedMark.setVisibility(View.VISIBLE);
        }


        if (this.editModeEnabled) {
            recordCell.menuButton.setVisibility(View.GONE);
            recordCell.checkBox.setVisibility(View.VISIBLE);
            // Drop the listener of a recycled cell so setChecked doesn't change its old position
            recordCell.checkBox.setOnCheckedChangeListener(null);
            recordCell.checkBox.setChecked(this.isSelectedItem(record));
            // Each check change updates selectedItems through the captured position.
            recordCell.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectItem(pos);
                    } else {
                        deselectItem(pos);
                    }
                }
            });
        } else {
            recordCell.checkBox.setVisibility(View.GONE);
            recordCell.menuButton.setVisibility(View.VISIBLE);
            // Reports a long click for the row, so the listener treats the menu button like a long
            // press; the returned value is ignored here.
            recordCell.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onLongClick(pos);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return getRecords().size();
    }

    /**
     * Only withoutPreview is synchronized, because it is the only list that background tasks write
     * to.
     */
    DVRRecordsAdapter(Context context, RecorderStorage storage) {
        this.context = context;
        this.storage = storage;
        selectedItems = new ArrayList<>();
        loadingItems = new ArrayList<>();
        withoutPreview = Collections.synchronizedList(new ArrayList<RecordStorageItem>());
    }

    List<RecordStorageItem> getRecords()
    {
        return this.storage.getItems();
    }

    /**
     * Adds the item only once. An index outside getRecords() makes List.get throw.
     */
    void selectItem(int index) {
        RecordStorageItem item = getRecords().get(index);
        if (selectedItems.indexOf(item) == -1) {
            selectedItems.add(item);
        }
    }

    /**
     * Removes the first equal item, and only if it is currently selected.
     */
    void deselectItem(int index) {
        if (this.isSelectedItemAtIndex(index)) {
            RecordStorageItem item = getRecords().get(index);
            selectedItems.remove(item);
        }
    }

    void selectAll() {
        // Takes a copy of the current records, so later storage changes do not alter the
        // selection.
        this.selectedItems = new ArrayList<>(this.getRecords());
    }

    /**
     * Replaces the list rather than clearing it, so a list obtained earlier from getSelectedItems
     * keeps its old contents.
     */
    void deselectAll() {
        this.selectedItems = new ArrayList<>();
    }

    boolean isSelectedItemAtIndex(int index) {
        RecordStorageItem item = getRecords().get(index);
        return selectedItems.indexOf(item) >= 0;
    }

    RecordStorageItem getItemAtIndex(int index) {
        return getRecords().get(index);
    }


    private boolean isSelectedItem(RecordStorageItem item) {
        return selectedItems.indexOf(item) >= 0;
    }

    /**
     * Returns the live list itself, not a copy; it stops tracking the selection once selectAll or
     * deselectAll replaces it.
     */
    List<RecordStorageItem> getSelectedItems() {
        return selectedItems;
    }


    /**
     * Positions are indexes into getRecords(); the boolean from onLongClick tells the view whether
     * the long press was consumed.
     */
    interface DVRRecordsAdapterClickListener {
        void onClick(int position);
        boolean onLongClick(int position);
    }

    private DVRRecordsAdapterClickListener clickListener;

    void setClickListener(DVRRecordsAdapterClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Changes and saves only the storage; this method sends no adapter notification.
     */
    void removeItem(RecordStorageItem item) {
        this.storage.removeItem(item);
        this.storage.saveRecordsInfo(context);
    }

    /**
     * Saves once after all removals rather than once per item.
     */
    void removeItems(List<RecordStorageItem> items) {
        for (RecordStorageItem item : items) {
            this.storage.removeItem(item);
        }
        this.storage.saveRecordsInfo(context);
    }

    void toggleLock(RecordStorageItem item) {
        item.setLocked(!item.isLocked());
        this.storage.saveRecordsInfo(context);
    }

    /**
     * The preview name is the record's base name plus ".png", e.g. "clip_01.mp4" maps to
     * previews/clip_01.png. Returns null when that file is absent or when BitmapFactory cannot
     * decode it.
     */
    private Bitmap getImage(RecordStorageItem item) {
        String fileName = FileTools.getFileNameWithoutExtension(item.getFile()) + ".png";
        File imageFile = new File(getPreviewsFolder(context), fileName);

        if (imageFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.toString(), options);
            return bitmap;
        }

        return null;
    }

    private void loadPreview(RecordStorageItem item) {
        if (loadingItems.indexOf(item) != -1) return;

        this.loadingItems.add(item);

        // The string argument is not read by doInBackground. execute uses AsyncTask's default
        // serial executor, so previews are generated one after another.
        new CreatePreviewTask(item, context).execute("");
    }

    /**
     * Creates the folder when it is missing. A failed mkdirs is only logged and the File is still
     * returned, so a later write to it fails and is caught by the task.
     */
    private static File getPreviewsFolder(Context context) {
        File dvrDir = RecorderStorage.getDvrDir(context);
        File folder = new File(dvrDir, "previews");
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                Log.d(EventBus.TAG, "Can't create previews folder");
            }
        }

        return folder;
    }

    /**
     * Runs off the main thread to make one preview PNG. The result string is passed to
     * onPostExecute, which does not use it.
     */
    private class CreatePreviewTask extends AsyncTask<String, String, String> {

        RecordStorageItem item;
        Context context;

        CreatePreviewTask(RecordStorageItem item, Context context) {
            this.item = item;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                String fileName = FileTools.getFileNameWithoutExtension(item.getFile()) + ".png";
                File imageFile = new File(getPreviewsFolder(this.context), fileName);

                String itemPath = item.getItemPath();

                Bitmap bitmap = null;
                // Any Throwable from frame retrieval leaves bitmap null, and the item is then
                // recorded in withoutPreview.
                try {
                    bitmap = ImageTools.retriveVideoFrameFromVideo(itemPath);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                if (bitmap != null) {



                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics  = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    // Both scale factors come from scaledDensity.
                    float sf = metrics.scaledDensity;
                    float density = metrics.scaledDensity;

                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    float wasWidth = width;
                    float wasHeight = height;
                    // Ratio of the shorter side to the longer one
                    float rate = 0;
                    if (wasWidth > wasHeight) {
                        rate = wasHeight / wasWidth;
                    } else {
                        rate = wasWidth / wasHeight;
                    }

                    // Example: a 1920x1080 frame gives rate 1080/1920 = 0.5625. With scaledDensity
                    // 2.0 that yields width (int)(80*2) = 160 and height (int)(80*0.5625*2) = 90.
                    width = (int) (80 * sf);
                    height = (int) (80 * rate * density);


                    // Passing false turns off filtering, so scaling uses nearest-neighbour
                    // sampling.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);


                    OutputStream stream = null;
                    try {
                        stream = new FileOutputStream(imageFile);
                        // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed write marks the item, so later binds do not start the task
                        // again.
                        withoutPreview.add(item);
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else {
                    withoutPreview.add(item);
                }

                return "Preview created";
            } catch (Exception e) {
                // Catches other failures, such as errors in display lookup or scaling, and marks
                // the item the same way.
                e.printStackTrace();
                withoutPreview.add(item);
            }

            return "Failed to create preview";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Update cell
            loadingItems.remove(this.item);

            // The position is looked up again because it may have changed while the task ran.
            notifyItemChanged(getRecords().indexOf(item));
        }
    }

    /**
     * Holds the row views of R.layout.dvr_record_cell, looked up once when the holder is created
     * and reused on every bind.
     */
    public class DVRRecordCell extends RecyclerView.ViewHolder {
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


        private DVRRecordCell(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.dvr_record_cell_title);
            size = itemView.findViewById(R.id.dvr_record_cell_size);
            duration = itemView.findViewById(R.id.dvr_record_cell_duration);
            imageView = itemView.findViewById(R.id.dvr_record_cell_image);
            checkBox = itemView.findViewById(R.id.dvr_record_cell_checkBox);
            menuButton = itemView.findViewById(R.id.dvr_record_list_cell_menu_button);
            loadBar = itemView.findViewById(R.id.dvr_record_cell_loading);
            deletedMark = itemView.findViewById(R.id.dvr_record_cell_text_deleted);
            infoContainer = itemView.findViewById(R.id.dvr_record_cell_info_container);
            imageContainer = itemView.findViewById(R.id.dvr_record_cell_image_container);
            lockStateIcon = itemView.findViewById(R.id.dvr_lock_state_icon);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }
    }
}
