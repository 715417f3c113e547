/*
 * Responds to location-provider changes by reading whether the network and GPS providers are
 * enabled and pushing both flags to the app's location manager. It then announces the change
 * through NotificationCenter unless the app is deactivated. When start-on-GPS is set, it starts
 * the app once location turns on, or exits it when location turns off.
 */
package com.draberel.antiradarbasemodule.logic.common.broadcast_receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;

public class GpsLocationReceiver extends DefaultReceiver {

    /**
     * The same action string as LocationManager.PROVIDERS_CHANGED_ACTION, matched here by its
     * literal value.
     */
    private static final String PROVIDERS_CHANGED_ACTION = "android.location.PROVIDERS_CHANGED";

    @Override
    public IntentFilter filter() {
        return new IntentFilter(PROVIDERS_CHANGED_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null) {
            return;
        }

        LogWriter.log("GpsLocationReceiver: " + intent.getAction());

        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);

        boolean isNetProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        LogWriter.log("NETWORK_PROVIDER enabled: " + isNetProviderEnabled +
                ". GPS_PROVIDER enabled: " + isGPSProviderEnabled);

        AntiRadarSystem.getInstance().getLocationManager().setNetworkProviderEnabled(isNetProviderEnabled);
        AntiRadarSystem.getInstance().getLocationManager().setGpsProviderEnabled(isGPSProviderEnabled);

        if (!AntiRadarSystem.getInstance().getAppState().isDeactivate()) {
            NotificationCenter.getInstance().postNotification(
                    "gps_settings_did_change", null);
        }

        // With the setting on, exit runs every time location is off, whether or not the app is
        // running. Start runs only when location is on and the app is not yet initiated.
        if (AntiRadarSystem.getInstance().getSettings().isStartAppOnGPS()) {
            if (AntiRadarSystem.getInstance().getLocationManager().isLocationEnabled()) {

                if (!AntiRadarSystem.getInstance().isInitiated()) {
                    LogWriter.log("GpsLocationReciver: showEmptyMainActivityWithStartingService did start");
                    AntiRadarSystem.getInstance().startApp();
                }

            } else {
                AntiRadarSystem.getInstance().exit();
            }
        }
    }
}
