package com.draberel.antiradarbasemodule.logic.recorder;

import android.content.Context;
import android.os.Build;
import android.system.Os;

import androidx.annotation.RequiresApi;

import com.draberel.antiradarbasemodule.logic.common.FileTools;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.tools.Formatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for exporting a record with ffmpeg: the font for the subtitles filter and the SRT with
 * the overlay texts.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecorderExportHelper {
    // Bit indexes of the overlay mask
    public static final int Overlay_Date = 0;
    public static final int Overlay_Coords = 1;
    public static final int Overlay_Speed = 2;

    private static final String APP_FONT_ASSET = "fonts/DejaVuSansMono.ttf";

    /**
     * Copies the app font into files/fonts, writes a fontconfig file for that folder and points
     * FONTCONFIG_FILE at it, so the ffmpeg process started by the app finds the font.
     */
    public static void registerAppFont(Context context) throws Exception {
        File fontsDir = new File(context.getFilesDir(), "fonts");
        if (!fontsDir.exists() && !fontsDir.mkdirs()) {
            LogWriter.log("RecorderExportHelper. Can't create fonts folder");
        }

        File font = new File(fontsDir, new File(APP_FONT_ASSET).getName());
        if (!font.exists()) {
            try (InputStream in = context.getAssets().open(APP_FONT_ASSET);
                 OutputStream out = new FileOutputStream(font)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
        }

        File config = new File(fontsDir, "fonts.conf");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(config), "UTF-8")) {
            writer.write("<?xml version=\"1.0\"?>\n<!DOCTYPE fontconfig SYSTEM \"fonts.dtd\">\n<fontconfig>\n"
                    + "    <dir>" + fontsDir.getAbsolutePath() + "</dir>\n"
                    + "    <cachedir>" + new File(context.getCacheDir(), "fontconfig").getAbsolutePath() + "</cachedir>\n"
                    + "</fontconfig>\n");
        }

        Os.setenv("FONTCONFIG_FILE", config.getAbsolutePath(), true);
    }

    /**
     * Writes an SRT to the cache folder with one entry per recorded point: the entry starts at the
     * point's time from the first point and lasts until the next point (the last one lasts one
     * second). Lines: date and time, speed, coordinates, as the mask asks. A point recorded
     * without a location fix shows the date only.
     */
    public static File createSrt(Context context, RecordStorageItem item, int overlayMask) {
        File srt = new File(context.getCacheDir(), FileTools.getFileNameWithoutExtension(item.getFile()) + ".srt");
        List<RecordPoint> points = item.getRecordedPoints();

        try (Writer writer = new OutputStreamWriter(new FileOutputStream(srt), "UTF-8")) {
            long start = points.isEmpty() ? 0 : points.get(0).getDate().getTime();
            for (int i = 0; i < points.size(); i++) {
                RecordPoint point = points.get(i);
                long from = point.getDate().getTime() - start;
                long to = i + 1 < points.size() ? points.get(i + 1).getDate().getTime() - start : from + 1000;

                writer.write((i + 1) + "\n" + srtTime(from) + " --> " + srtTime(to) + "\n");
                if ((overlayMask & (1 << Overlay_Date)) != 0) {
                    writer.write(Formatter.dateToString(point.getDate(), "yyyy-MM-dd HH:mm:ss") + "\n");
                }
                try {
                    if ((overlayMask & (1 << Overlay_Speed)) != 0) {
                        writer.write(Formatter.speedToString(context, point.getSpeed(), false, true) + "\n");
                    }
                    if ((overlayMask & (1 << Overlay_Coords)) != 0) {
                        writer.write(String.format(Locale.US, "%.6f, %.6f", point.getLat(), point.getLon()) + "\n");
                    }
                } catch (NullPointerException e) {
                    // No location at this point
                }
                writer.write("\n");
            }
        } catch (Exception e) {
            LogWriter.logException(e);
            srt.delete();
            return null;
        }

        return srt;
    }

    /**
     * Milliseconds as "HH:MM:SS,mmm", e.g. 3723004 gives "01:02:03,004".
     */
    private static String srtTime(long millis) {
        return String.format(Locale.US, "%02d:%02d:%02d,%03d",
                millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
    }
}
