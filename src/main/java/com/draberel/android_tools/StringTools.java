package com.draberel.android_tools;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class StringTools {

    /**
     * Appends the line after a line break; an empty or null text gives the line alone.
     */
    public static String addLineToText(String text, String line) {
        if (text == null || text.length() == 0) {
            return line;
        }
        return text + "\n" + line;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
