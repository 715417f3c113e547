/*
 * Reads and writes the server-confirmed map of danger identifier to speed-limit value as a single
 * object under one file name, through FileTools and the given Android Context; the manager loads
 * it at startup and rewrites it after each change.
 */
package com.draberel.antiradarbasemodule.logic.user_danger_speed_limit;

import android.content.Context;

import com.draberel.android_tools.FileTools;

import java.util.Map;

public class AccountDangerSpeedLimitCacheStorage {

    private Context context;
    private String fileName;

    public AccountDangerSpeedLimitCacheStorage(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void storeValueDictionary(Map<String, Integer> valueDictionary) {
        FileTools.saveObjectToInternalStorage(context, fileName, valueDictionary);
    }

    public Map<String, Integer> storedValueDictionary() {
        // The unchecked cast assumes the file holds the map written by storeValueDictionary; the
        // manager treats a null result as an empty map.
        return (Map<String, Integer>) FileTools.loadObjectFromInternalStorage(context, fileName);
    }
}
