package com.draberel.android_tools;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (no line wrap) over UTF-8 text, used to store values.
 */
public class Base64Tools {

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Returns null when the text is null or not valid Base64.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
