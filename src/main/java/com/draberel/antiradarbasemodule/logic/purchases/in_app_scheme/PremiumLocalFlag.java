/*
 * Saves and checks a marker bound to the device in the app settings: Base64 of a device identifier
 * joined with a fixed suffix. check recomputes the marker and compares, so a value saved under a
 * different identifier doesn't match.
 */
package com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme;

import android.content.Context;

import com.draberel.android_tools.Base64Tools;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.user.DeviceID;

/**
 * Сохраняет локально признак покупки платной версии. Сохранить можно только для текущего устройства.
 */
public class PremiumLocalFlag {
    private Context context;

    // PUBLIC METHODS
    public PremiumLocalFlag(Context context) {
        this.context = context;
    }

    public void save() {
        AntiRadarSystem.getInstance().getSettings().setPremiumBoughtString(getFlag());
    }

    public boolean check() {
        String savedString = AntiRadarSystem.getInstance().getSettings().getPremiumBoughtString();
        String newString = getFlag();

        // Nothing saved yields false.
        return savedString != null && savedString.equals(newString);
    }

    // PRIVATE METHODS
    private String getFlag() {
        // The build serial is preferred; the Android ID is used only when the serial is null.
        String buildSerial = DeviceID.getBuildSerial();

        String deviceID = buildSerial != null ? buildSerial :
                DeviceID.getAndroidId(context);

        String s = Base64Tools.encode(deviceID + "4EcRL6VAGqudrHwQNhy2XHWEKdfEb7");

        return s;
    }
}
