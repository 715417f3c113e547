/*
 * Builds parallel label and value arrays for the Bluetooth device choice, with slot 0 for an
 * any-device entry and cached device names after it.
 */
package com.draberel.antiradarbasemodule.ui.fragment.more.settings;

import android.content.Context;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.audio_service.BluetoothManager;

import java.util.List;

public class StartAppOnBluetoothDeviceList {

    public static CharSequence[] getTitleList(Context context) {
        CharSequence[] temp = getList(context);
        // Each call gets a fresh array from getList, so filling slot 0 here leaves the value list
        // untouched.
        temp[0] = context.getString(R.string.pref_any_device);
        return temp;
    }

    public static CharSequence[] getValueList(Context context) {
        CharSequence[] temp = getList(context);
        temp[0] = "com.draberel.antiradar.bluetooth.any";
        return temp;
    }

    // Slot 0 is left free for the "any device" entry
    private static CharSequence[] getList(Context context) {
        List<String> titleList = BluetoothManager.getCachedBluetoothDeviceNameList(context);
        // With no cached devices, the array has length 1 and holds only the any-device slot.
        CharSequence[] result = new CharSequence[titleList.size() + 1];
        for (int i = 0; i < titleList.size(); i++) {
            result[i + 1] = titleList.get(i);
        }
        return result;
    }
}
