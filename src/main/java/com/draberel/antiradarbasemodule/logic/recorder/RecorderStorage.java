package com.draberel.antiradarbasemodule.logic.recorder;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The index of recorded parts, oldest first (the order of the records list and the player). The
 * index is a serialized list in the app's files folder; the parts are in getDvrDir.
 */
public class RecorderStorage {
    private static final String DVR_FOLDER = "DVR";
    private static final String RECORDS_INFO_FILE = "dvr_records";

    private final List<RecordStorageItem> items = new ArrayList<>();
    private boolean loaded;

    public RecorderStorage() {
    }

    /**
     * The DVR folder on the external files storage ("Android/data/<package>/files/DVR"), or in
     * the internal files folder when no external storage is mounted. Both are in
     * res/xml/dvr_provider_paths.xml.
     */
    public static File getDvrDir(Context context) {
        File dir = context.getExternalFilesDir(DVR_FOLDER);
        if (dir == null) {
            dir = new File(context.getFilesDir(), DVR_FOLDER);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            LogWriter.log("RecorderStorage. Can't create DVR folder");
        }
        return dir;
    }

    /**
     * Bytes of one part: only the video bit rate (bits per second) counts. For example, 12000000
     * bit/s for 3 minutes gives 12000000 / 8 * 180 = 270000000 bytes.
     */
    public static long getEstimatedPartSize(long videoBitRate, int partMinutes) {
        return videoBitRate / 8 * 60 * partMinutes;
    }

    /**
     * True when the volume of the DVR folder has room for one more part.
     */
    public static boolean checkSpace(Context context, long videoBitRate, int partMinutes) {
        return getDvrDir(context).getUsableSpace() >= getEstimatedPartSize(videoBitRate, partMinutes);
    }

    /**
     * A new part named by the current time, e.g. "2020-05-17_14-03-09.mp4"; a name already taken
     * gets a number ("..._1.mp4"). The file itself is written by the MediaRecorder.
     */
    public RecordStorageItem createNewRecord(Context context, boolean locked) {
        File dir = getDvrDir(context);
        String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File file = new File(dir, name + ".mp4");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + ".mp4");
        }
        return new RecordStorageItem(file, locked);
    }

    public void addItem(Context context, RecordStorageItem item) {
        items.add(item);
        saveRecordsInfo(context);
    }

    /**
     * Drops the item from the index and deletes its file. The caller saves the index.
     */
    public void removeItem(RecordStorageItem item) {
        if (items.remove(item) && item.getFile().exists() && !item.getFile().delete()) {
            LogWriter.log("RecorderStorage. Can't delete " + item.getItemPath());
        }
    }

    public List<RecordStorageItem> getItems() {
        return items;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void saveRecordsInfo(Context context) {
        try (FileOutputStream outputStream = new FileOutputStream(new File(context.getFilesDir(), RECORDS_INFO_FILE));
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream)) {
            objectOutputStream.writeObject(new ArrayList<>(items));
            objectOutputStream.close();
            outputStream.close();
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Replaces the items with the saved index; without a saved index the list is empty.
     */
    @SuppressWarnings("unchecked")
    public void loadRecordsInfo(Context context) {
        items.clear();
        File file = new File(context.getFilesDir(), RECORDS_INFO_FILE);
        if (file.exists()) {
            try (FileInputStream inputStream = new FileInputStream(file);
                 ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {
                items.addAll((List<RecordStorageItem>) objectInputStream.readObject());
                objectInputStream.close();
                inputStream.close();
            } catch (Exception e) {
                LogWriter.logException(e);
            }
        }
        loaded = true;
    }

    /**
     * Deletes the oldest unlocked parts until the parts plus one more part of the estimated size
     * fit in storageSizeMB (MB of 1024 * 1024 bytes). Locked parts are kept. Returns false when
     * they still don't fit.
     */
    public boolean clearPartsIfNeeded(int storageSizeMB, long videoBitRate, int partMinutes) {
        long limit = storageSizeMB * 1024L * 1024L - getEstimatedPartSize(videoBitRate, partMinutes);
        long used = 0;
        for (RecordStorageItem item : items) {
            used += item.getFile().length();
        }

        for (RecordStorageItem item : new ArrayList<>(items)) {
            if (used <= limit) {
                break;
            }
            if (!item.isLocked()) {
                used -= item.getFile().length();
                LogWriter.log("RecorderStorage. Removing old part " + item.getItemPath());
                removeItem(item);
            }
        }
        return used <= limit;
    }
}
