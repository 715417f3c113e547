/*
 * Reads and writes the pending-record map as a single object under one file name, through
 * FileTools and the given Android Context; AccountDangerSpeedLimitRecord being Serializable lets
 * it be stored here.
 */
package com.draberel.antiradarbasemodule.logic.user_danger_speed_limit;

import android.content.Context;

import com.draberel.android_tools.FileTools;

import java.util.Map;

public class AccountDangerSpeedLimitTemporaryStorage {

    private Context context;
    private String fileName;

    public AccountDangerSpeedLimitTemporaryStorage(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void storeRecordDictionary(Map<String, AccountDangerSpeedLimitRecord> valueDictionary) {
        FileTools.saveObjectToInternalStorage(context, fileName, valueDictionary);
    }

    public Map<String, AccountDangerSpeedLimitRecord> storedRecordDictionary() {
        // The unchecked cast assumes the file holds a map written by storeRecordDictionary; the
        // manager treats a null result as no pending records.
        return (Map<String, AccountDangerSpeedLimitRecord>) FileTools.loadObjectFromInternalStorage(context, fileName);
    }
}
