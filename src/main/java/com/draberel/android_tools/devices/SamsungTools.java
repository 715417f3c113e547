/*
 * Device checks: whether the manufacturer string equals one fixed vendor name, ignoring case, and
 * whether the power manager reports power save mode, false when that service is missing.
 */
package com.draberel.android_tools.devices;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class SamsungTools {

    public static boolean isSamsungModel() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True while the device's power saving mode is on.
     */
    public static boolean isPowerEconomyOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode();
    }
}
