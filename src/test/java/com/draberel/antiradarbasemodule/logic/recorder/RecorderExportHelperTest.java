/*
 * Checks the subtitle (SRT) export of a recorded part. Each record point becomes a numbered cue
 * from its own offset to the next point's, and the last cue lasts one second. A bit mask of
 * Overlay_ flags picks which of the date, speed and coordinate lines each cue holds. Both tests
 * build the same three-point record, whose middle point has no location.
 */
package com.draberel.antiradarbasemodule.logic.recorder;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

/**
 * Robolectric supplies the context for files and string resources.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExportHelperTest {
    /**
     * Its files directory holds the video the record points at.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Points at 0 s, 1 s (without a fix) and 1 h 2 min 3.004 s from the start of 2020-05-17 14:03:09. */
    private RecordStorageItem record() {
        Calendar start = Calendar.getInstance();
        // clear() zeroes the milliseconds and other fields, so the cue times start at exactly
        // 00:00:00,000.
        start.clear();
        start.set(2020, Calendar.MAY, 17, 14, 3, 9);
        long t = start.getTimeInMillis();
        // The SRT is named after this video, with .srt in place of .mp4.
        RecordStorageItem item = new RecordStorageItem(new File(context.getFilesDir(), "2020-05-17_14-03-09.mp4"), false);
        // The third Location argument is what the speed line shows; 60.4 is printed as 60.
        item.addPoint(new RecordPoint(new Date(t), new Location(55.75, 37.62, 60.4, 90, t, 5)));
        // Without a location, the cue keeps its date line but has no speed or coordinate lines.
        item.addPoint(new RecordPoint(new Date(t + 1000), null));
        // 3,723,004 ms is 3,600 + 120 + 3 s and 4 ms, giving the offset 01:02:03,004 and a clock
        // time 1 h 2 min 3 s after the start.
        item.addPoint(new RecordPoint(new Date(t + 3_723_004), new Location(55.7512345, 37.6, 61, 90, t, 5)));
        return item;
    }

    @Test
    public void eachPointShowsFromItsTimeToTheNextOnesWithDateSpeedAndCoordinates() throws Exception {
        // << binds tighter than |, so each flag index becomes its own bit before the bits are
        // combined.
        int all = 1 << RecorderExportHelper.Overlay_Date | 1 << RecorderExportHelper.Overlay_Speed | 1 << RecorderExportHelper.Overlay_Coords;
        // Read from resources so the expected text follows the unit string.
        String kmh = context.getString(R.string.UnitKilometersPerHour);

        File srt = RecorderExportHelper.createSrt(context, record(), all);

        assertEquals("2020-05-17_14-03-09.srt", srt.getName());
        // Coordinates take six decimals, so 55.7512345 rounds to 55.751235. The last cue runs one
        // second, to 01:02:04,004.
        assertEquals("1\n00:00:00,000 --> 00:00:01,000\n2020-05-17 14:03:09\n60 " + kmh + "\n55.750000, 37.620000\n\n"
                        + "2\n00:00:01,000 --> 01:02:03,004\n2020-05-17 14:03:10\n\n"
                        + "3\n01:02:03,004 --> 01:02:04,004\n2020-05-17 15:05:12\n61 " + kmh + "\n55.751235, 37.600000\n\n",
                new String(Files.readAllBytes(srt.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void theMaskLeavesOutTheTextsNotAskedFor() throws Exception {
        // Only the coordinate bit is set, so the middle cue has no text at all.
        File srt = RecorderExportHelper.createSrt(context, record(), 1 << RecorderExportHelper.Overlay_Coords);

        assertEquals("1\n00:00:00,000 --> 00:00:01,000\n55.750000, 37.620000\n\n"
                        + "2\n00:00:01,000 --> 01:02:03,004\n\n"
                        + "3\n01:02:03,004 --> 01:02:04,004\n55.751235, 37.600000\n\n",
                new String(Files.readAllBytes(srt.toPath()), StandardCharsets.UTF_8));
    }
}
