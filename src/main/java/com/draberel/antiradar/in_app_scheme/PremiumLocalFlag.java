/*
 * Stores and verifies a per-device marker of a completed premium purchase in the app settings.
 * save writes a value built from the device identity, and check rebuilds the same value and
 * compares it with the stored one, so a value saved on another device does not match.
 */
package com.draberel.antiradar.in_app_scheme;

import android.content.Context;

import com.draberel.android_tools.Base64Tools;
import com.draberel.antiradar.logic.account.user.DeviceID;
import com.draberel.antiradar.logic.system.AntiRadarSystem;

public class PremiumLocalFlag {

    private Context context;

    public PremiumLocalFlag(Context context) {
        this.context = context;
    }

    public void save() {
        String flag = getFlag();
        AntiRadarSystem.getInstance().getSettings().setPremiumBoughtString(flag);
    }

    public boolean check() {
        String savedFile = AntiRadarSystem.getInstance().getSettings().getPremiumBoughtString();
        String flag = getFlag();
        return (savedFile != null) && (savedFile.equals(flag));
    }



    private String getFlag() {
        String checkString = DeviceID.getBuildSerial();
        // Falls back to the Android ID when no build serial is available.
        if (checkString == null) {
            checkString = DeviceID.getAndroidId(context);
        }
        checkString += "4EcRL6VAGqudrHwQNhy2XHWEKdfEb7";
        return Base64Tools.encode(checkString);
    }
}
