/*
 * Lists bonded Bluetooth devices and reports adapter and headset state through static methods. It
 * caches the last non-empty list of device names in internal storage, so a name list is still
 * available when no bonded devices can be read.
 */
package com.draberel.antiradarbasemodule.logic.audio_service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;

import com.draberel.android_tools.FileTools;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothManager {
    private static final String BLUETOOTH_DEVICES_LIST_FILENAME = "bluetooth_device_list";

    public static final String ANY_BLUETOOTH_DEVICE_NAME = "com.draberel.antiradar.bluetooth.any";

    /**
     * Any exception, such as on a device without a Bluetooth adapter where the default adapter is
     * null, yields an empty list.
     */
    public static List<BluetoothDevice> getBluetoothDevices() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> set = bluetoothAdapter.getBondedDevices();
            return new ArrayList<>(set);
        } catch (Exception ex) {
            LogWriter.logException(ex);
        }
        return new ArrayList<>();
    }

    public static List<String> getCachedBluetoothDeviceNameList(Context context) {
        List<BluetoothDevice> list_items = getBluetoothDevices();

        List<String> bluetoothDeviceNameList;
        // An empty live list falls back to the saved names, or to an empty list if nothing was
        // saved; a non-empty live list overwrites the saved file with the current names.
        if (list_items.size() == 0) {
            bluetoothDeviceNameList = (ArrayList<String>) FileTools.loadObjectFromInternalStorage(context, BLUETOOTH_DEVICES_LIST_FILENAME);
            if (bluetoothDeviceNameList == null) {
                bluetoothDeviceNameList = new ArrayList<>();
            }
        } else {
            bluetoothDeviceNameList = new ArrayList<>();
            for (Object object : list_items) {
                BluetoothDevice bluetoothDevice = (BluetoothDevice)object;
                bluetoothDeviceNameList.add(bluetoothDevice.getName());
            }
            if (bluetoothDeviceNameList.size() != 0) {
                FileTools.saveObjectToInternalStorage(context, BLUETOOTH_DEVICES_LIST_FILENAME, bluetoothDeviceNameList);
            }
        }

        return bluetoothDeviceNameList;
    }


    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.isEnabled();
    }
    /**
     * Only a fully connected headset profile counts; connecting or disconnecting states return
     * false.
     */
    public static boolean isHeadsetEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        int headsetState = bluetoothAdapter.getProfileConnectionState (BluetoothHeadset.HEADSET);
        if (headsetState == BluetoothHeadset.STATE_CONNECTED) {
            return true;
        }
        return false;
    }
}
