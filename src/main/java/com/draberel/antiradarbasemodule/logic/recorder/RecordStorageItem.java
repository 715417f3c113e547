/*
 * Describes one recording file on disk: its path, whether it is locked, and the track points
 * attached to it. Recording code appends points through addPoint, and callers read them back
 * through the live list from getRecordedPoints. The object can be passed as a Parcel. It also
 * formats the file size with a unit and reads the media duration for display.
 */
package com.draberel.antiradarbasemodule.logic.recorder;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecordStorageItem implements Parcelable, Serializable {

    private File item;
    private boolean locked;
    private List<RecordPoint> recordedPoints;

    RecordStorageItem(File item, boolean locked) {
        this.item = item;
        this.locked = locked;
        // The list starts empty and is the same instance that addPoint appends to and
        // getRecordedPoints returns.
        this.recordedPoints = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isLocked() {
        return locked;
    }

    public File getFile() {
        return item;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getItemPath() {
        return this.item.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel order is path, lock flag, then the point list, and the Parcel constructor
        // reads them back in that exact order.
        dest.writeString(getItemPath());
        // The boolean is stored as one byte (1 or 0) and read back by comparing with 1.
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.recordedPoints);
    }

    private RecordStorageItem(Parcel in) {
        this.item = new File(in.readString());
        this.locked = in.readByte() == 1;
        List<RecordPoint> tmpRecordedPoints = new ArrayList<>();
        in.readTypedList(tmpRecordedPoints, RecordPoint.CREATOR);
        this.recordedPoints = tmpRecordedPoints;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public RecordStorageItem createFromParcel(Parcel source) {
            return new RecordStorageItem(source);
        }

        public RecordStorageItem[] newArray(int size) {
            return new RecordStorageItem[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "RecordStorageItem{" +
                "itemPath='" + getItemPath() + '\'' +
                ", locked='" + locked + '\'' +
                '}';
    }

    public String fileSizeString(Context context) {
        double fileSize = item.length();

        int degree = 0;
        // Each division moves up one unit. For example, 1,536,000 bytes becomes 1500 after one
        // step and about 1.46 after two, so degree is 2.
        while (fileSize > 1024) {
            fileSize = fileSize / 1024;
            degree++;
        }

        CharSequence unit = context.getText(R.string.dvr_settings_space_unit_b);
        // Degree selects the unit resource: 1 gives the KB unit, 2 MB and 3 GB. In the example
        // above this prints "1.46" followed by the MB unit.
        switch (degree) {
            case 1: {
                unit = context.getText(R.string.dvr_settings_space_unit_kb);
                break;
            }
            case 2: {
                unit = context.getText(R.string.dvr_settings_space_unit_mb);
                break;
            }
            case 3: {
                unit = context.getText(R.string.dvr_settings_space_unit_gb);
                break;
            }
        }

        return String.format("%.2f %s", fileSize, unit);
    }

    public String getFileDuration(Context context) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try (FileInputStream inputStream = new FileInputStream(item.getAbsolutePath())) {
                retriever.setDataSource(inputStream.getFD());
                // The value read is in milliseconds. If the file has no duration, extractMetadata
                // can return null, and parsing then throws a NumberFormatException, which is
                // caught below.
                long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                duration /= 1000; // convert to seconds

                long minutes = duration / 60;
                // Integer division drops the fraction. For example, 125,400 ms becomes 125 s,
                // which is 2 minutes and 5 seconds, and these are passed to the format string in
                // that order.
                long seconds = duration - minutes * 60;

                return String.format(context.getResources().getString(R.string.dvr_player_time_format), minutes, seconds);
            } finally {
                // This runs after the stream is closed, so the retriever is released whether the
                // read succeeds or fails.
                retriever.release();
            }

        } catch (FileNotFoundException exception) {
            LogWriter.logException(exception);
        } catch (IOException exception) {
            LogWriter.logException(exception);
        } catch (RuntimeException exception) {
            LogWriter.logException(exception);
        }

        // This is reached only after an exception has been logged, so callers must handle a null
        // duration.
        return null;
    }

    void addPoint(RecordPoint point) {
        this.recordedPoints.add(point);
    }

    public List<RecordPoint> getRecordedPoints() {
        // This returns the stored list itself, so changes made by a caller show up in this item.
        return recordedPoints;
    }

}
