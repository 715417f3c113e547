/*
 * Static helpers that turn speeds, distances, time spans and dates into display strings, taking
 * unit labels from the given context's string resources. The numeric formats use the default
 * locale, so the decimal separator can differ between devices. Date helpers log formatting
 * failures and return an empty string.
 */
package com.draberel.antiradarbasemodule.logic.common.tools;

import android.content.Context;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Formatter {

    public static String speedToString(Context context, double speed, boolean showDecimals, boolean showUnit) {
        String result;
        if (showDecimals) {
            // Speed is shown with one decimal, so 59.96 prints as 60.0.
            result = String.format("%.1f", speed);
        }
        else {
            // Adding 0.5 and truncating rounds non-negative speeds half up, so 59.5 prints as 60.
            result = String.valueOf((int)(speed + 0.5));
        }

        if (showUnit) {
            result += " " + context.getString(R.string.UnitKilometersPerHour);
        }
        return result;
    }

    public static String distanceToString(Context context, double distance) {
        String result = "";
        // Distance is rounded to whole meters the same way.
        int distanceInt = (int)(distance + 0.5);
        if (distanceInt < 1000) {
            String unit = context.getString(R.string.UnitMeter);
            result = String.format("%d %s", distanceInt, unit);
        }
        else {
            String unit = context.getString(R.string.UnitKilometer);

            // The kilometer part truncates instead of rounding: 1999 m gives 1 km and 9 hundreds,
            // printed as 1.9, while 2050 m has 0 hundreds and prints as 2.
            int kilometers = distanceInt / 1000;
            int hundreds = distanceInt % 1000 / 100;
            if (hundreds == 0) {
                result = String.format("%d %s", kilometers, unit);
            }
            else {
                result = String.format("%d.%d %s", kilometers, hundreds, unit);
            }
        }
        return result;
    }

    public static String timeIntervalToString(Context context, long interval, boolean words) {
        String result = "";

        // The interval is in milliseconds and is truncated to whole seconds, so 3,725,000 ms gives
        // 1 h, 2 min and 5 s.
        int totalSeconds = (int)(interval / 1000);

        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds  % 3600) / 60;
        int seconds = (totalSeconds  % 3600) % 60;

        // Words mode drops seconds, so a span under a minute prints as 0 minutes.
        if (words) {
            String h = context.getString(R.string.UnitHour);
            String m = context.getString(R.string.UnitMinute);
            if (hours != 0) {
                result = String.format("%d %s %d %s", hours, h, minutes, m);
            }
            else {
                result = String.format("%d %s", minutes, m);
            }
            return result;
        }

        // 3725 s prints as "01:02:05", and under an hour 59 s prints as "00:59".
        if (hours != 0) {
            result = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        else {
            result = String.format("%02d:%02d", minutes, seconds);
        }
        return result;
    }

    public static String dateToString(Date date) {
        String result = "";
        try {
            // This uses the default locale's default date style.
            DateFormat df = DateFormat.getDateInstance();
            result = df.format(date);
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        return result;
    }

    public static String dateToString(Date date, String pattern) {
        String result = "";
        try {
            // An invalid pattern throws when the formatter is built; that exception is caught, so
            // the result stays empty.
            DateFormat df = new SimpleDateFormat(pattern);
            result = df.format(date);
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        return result;
    }

    public static String dateAndTimeToString(Date date) {
        String result = "";
        try {
            // In SimpleDateFormat, only exactly two y letters shorten the year, so "yyy" prints
            // the full year.
            result = dateToString(date, "dd.MM.yyy HH:mm");
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        return result;
    }

}
