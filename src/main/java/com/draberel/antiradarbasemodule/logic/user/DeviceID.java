package com.draberel.antiradarbasemodule.logic.user;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Identifiers of this device. Account stores the unique id once, so it is read only on first use.
 */
public class DeviceID {

    /**
     * ANDROID_ID, which survives a reinstall; a random id where the system gives none.
     */
    public static String getUniqueID(Context context) {
        String androidId = getAndroidId(context);
        if (androidId == null || androidId.length() == 0) {
            return UUID.randomUUID().toString();
        }
        return androidId;
    }

    /**
     * Null when the system hides the serial ("unknown" on newer Android).
     */
    @SuppressWarnings("deprecation")
    public static String getBuildSerial() {
        String serial = Build.SERIAL;
        if (serial == null || serial.length() == 0 || serial.equals(Build.UNKNOWN)) {
            return null;
        }
        return serial;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
