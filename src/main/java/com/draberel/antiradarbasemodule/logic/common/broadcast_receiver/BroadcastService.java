/*
 * Owns one instance of each receiver and registers them against a single Context. At construction
 * the GPS and network receivers are always registered. The Bluetooth, boot, power-connected and
 * power-disconnected receivers are registered only when their matching setting is on. The public
 * register and unregister pairs let later settings changes switch each receiver on or off.
 */
package com.draberel.antiradarbasemodule.logic.common.broadcast_receiver;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.common.settings.Settings;

public class BroadcastService {

    private Context context;
    private Settings settings;

    private DefaultReceiver gpsLocationReceiver;
    private DefaultReceiver onPowerConnectionReceiver;
    private DefaultReceiver onPowerDisconnectionReceiver;
    private DefaultReceiver bluetoothBroadcastReceiver;
    private DefaultReceiver autoStartBroadcastReceiver;
    private DefaultReceiver networkBroadcastReceiver;

    /**
     * initialize() runs inside the constructor, so the passed Settings must already hold the
     * user's choices.
     */
    public BroadcastService(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;

        initialize();
    }

    /**
     * Every receiver is created before any registration, so each register and unregister method
     * has a non-null target even when that receiver was skipped here.
     */
    private void initialize() {
        gpsLocationReceiver = new GpsLocationReceiver();
        onPowerConnectionReceiver = new OnPowerConnectionReceiver();
        onPowerDisconnectionReceiver = new OnPowerDisconnectionReceiver();
        bluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();
        autoStartBroadcastReceiver = new AutoStartBroadcastReceiver();
        networkBroadcastReceiver = new NetworkChangeReceiver();

        gpsLocationReceiver.register(context);

        if (settings.isStartAppOnBluetooth()) {
            bluetoothBroadcastReceiver.register(context);
        }

        if (settings.isStartAppWhenTurnOnDevice()) {
            autoStartBroadcastReceiver.register(context);
        }

        if (settings.isStartAppWhenCharging()) {
            onPowerConnectionReceiver.register(context);
        }

        // The disconnection receiver is keyed to isStopAppWhenCharging, the same setting its
        // onReceive checks before exiting.
        if (settings.isStopAppWhenCharging()) {
            onPowerDisconnectionReceiver.register(context);
        }

        networkBroadcastReceiver.register(context);
    }

    public void registerBluetoothReceiver() {
        bluetoothBroadcastReceiver.register(context);
    }

    public void unregisterBluetoothReceiver() {
        bluetoothBroadcastReceiver.unregister(context);
    }

    public void registerAppAutoStartReceiver() {
        autoStartBroadcastReceiver.register(context);
    }

    public void unregisterAppAutoStartReceiver() {
        autoStartBroadcastReceiver.unregister(context);
    }

    public void registerOnPowerConnectionReceiver() {
        onPowerConnectionReceiver.register(context);
    }

    public void unregisterOnPowerConnectionReceiver() {
        onPowerConnectionReceiver.unregister(context);
    }

    public void registerOnPowerDisonnectionReceiver() {
        onPowerDisconnectionReceiver.register(context);
    }

    public void unregisterOnPowerDisonnectionReceiver() {
        onPowerDisconnectionReceiver.unregister(context);
    }

    public void registerGPSStateReceiver() {
        gpsLocationReceiver.register(context);
    }

    public void unregisterGPSStateReceiver() {
        gpsLocationReceiver.unregister(context);
    }

    /**
     * Only the network receiver is removed here; the GPS and setting-driven receivers stay
     * registered.
     */
    public void unregisterSessionReceivers() {
        networkBroadcastReceiver.unregister(context);
    }

}
