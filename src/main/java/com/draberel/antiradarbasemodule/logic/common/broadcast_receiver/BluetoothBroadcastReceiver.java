/*
 * Starts the app when a chosen Bluetooth device connects and exits it when that device
 * disconnects. The target name comes from settings, where one special value matches any device.
 * Nothing happens unless start-on-Bluetooth is enabled at delivery time.
 */
package com.draberel.antiradarbasemodule.logic.common.broadcast_receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

public class BluetoothBroadcastReceiver extends DefaultReceiver {

    @Override
    public IntentFilter filter() {
        // Adapter state changes are also delivered; they carry no device extra, so they end at the
        // null-device check below.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        final String action = intent.getAction();

        LogWriter.log("BluetoothBroadcastReceiver: " + action);

        if (!AntiRadarSystem.getInstance().getSettings().isStartAppOnBluetooth()) {
            return;
        }

        BluetoothDevice bluetoothDevice =
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (bluetoothDevice == null) {
            return;
        }
        final String devName = bluetoothDevice.getName();

        String appStartDev = AntiRadarSystem.getInstance().getSettings().getStartAppOnBluetoothDevice();

        // Both names must be present: a device that reports no name, or an empty stored target, is
        // ignored for connect and disconnect alike.
        if (appStartDev != null && devName != null) {
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // If the app is already initiated, a further connect does not start it again.
                if (AntiRadarSystem.getInstance().isInitiated()) {
                    return;
                }

                LogWriter.log("BluetoothDevice connected: " + devName);

                boolean isStartApp = false;

                // With the any-device value stored, a device named "X" connecting starts the app.
                // With "X" stored, only an exact, case-sensitive name match does.
                if (appStartDev.equals("com.draberel.antiradar.bluetooth.any")) {
                    isStartApp = true;
                } else if (devName.equals(appStartDev)) {
                    isStartApp = true;
                }

                if (isStartApp)
                    AntiRadarSystem.getInstance().startApp();

            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                LogWriter.log("BluetoothDevice disconnected: " + devName);

                // Exit is only attempted when the app reports itself initialized, so a disconnect
                // while it is not running does nothing.
                if (!AntiRadarSystem.getInstance().isAppInitialized()) {
                    return;
                }

                boolean isCloseApp = false;
                if (appStartDev.equals("com.draberel.antiradar.bluetooth.any")) {
                    isCloseApp = true;
                } else if (devName.equals(appStartDev)) {
                    isCloseApp = true;
                }

                if (isCloseApp)
                    AntiRadarSystem.getInstance().exit();

            }
        }
    }
}
