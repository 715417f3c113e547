/*
 * Feeds fixes from the platform location service into the base-class location state, and reports
 * satellite counts to it. start() applies a cached fix from any provider if one exists; otherwise
 * it registers the listener on every non-passive provider with a 5000 m minimum distance. The
 * first fix, cached or live, posts a main-thread swap to a 1 m registration. After that first fix,
 * only GPS-provider fixes update the location, and network fixes only post a notification.
 * Satellite status comes from GnssStatus on API 24 and later, or from GpsStatus before that, and
 * both paths feed setSatellitesCount. stop() drops pending main-thread work and then removes the
 * location and status listeners.
 */
package com.draberel.antiradarbasemodule.logic.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;

import java.util.List;

public class GPSLocationManager extends LocationManager {

    /**
     * Distances are in metres and time in milliseconds; MIN_TIME 0 sets no interval limit.
     * FIRST_MIN_DISTANCE is used only for the first registration, and MIN_DISTANCE takes over once
     * a fix has arrived.
     */
    private static final long MIN_TIME = 0;
    private static final float MIN_DISTANCE = 1, FIRST_MIN_DISTANCE = 5000;

    private LocationListener locationListener;
    private android.location.LocationManager locationManager;
    private GnssStatus.Callback gnssStatusCallback;
    private GpsStatus.Listener gpsStatusListener;

    /**
     * Set by start() and cleared by the first setLocation; while true, a fix from any provider is
     * accepted and triggers the monitoring restart.
     */
    private boolean firstLocation;

    /**
     * Carries the posted stop/start of monitoring; stop() removes its pending callbacks so a
     * queued restart cannot re-register updates after stopping.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GPSLocationManager(Context context) {
        super(context, true);
        initLocationManager();
    }

    /**
     * Only builds the listener; nothing is registered until start(). Enabling or disabling a
     * provider just reports a settings change, and status changes are ignored.
     */
    private void initLocationManager() {
        locationManager = (android.location.LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location location) {
                setLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {
                sendOnSettingsChangeEvent();
            }

            @Override
            public void onProviderDisabled(String provider) {
                sendOnSettingsChangeEvent();
            }
        };
    }

    /**
     * Запускает прослушивание обновлений позиции и изменения состояния спутников
     */
    @Override
    public void start() {
        // The base start() clears location, satellite counts and signal state, so it must run
        // before the cached fix is applied or that fix would be wiped.
        super.start();

        firstLocation = true;
        android.location.Location location = getLastKnownLocation();
        if (location != null) {
            setLocation(location);
        }
        else {
            startMonitoringFirstTime();
        }

        startGpsStatusListener();
    }

    /**
     * Остановка прослушивания обновлений на позиции и изменения состояния спутников
     */
    public void stop() {
        super.stop();

        // Cleared before removing updates, so a restart posted by a late first fix cannot run
        // afterwards and register the listener again.
        mainHandler.removeCallbacksAndMessages(null);
        stopMonitoring();
        stopGpsStatusListener();
    }

    /**
     * Permission is checked first, so it outranks provider state. For example, with permission
     * granted, GPS on and network off, the result is SettingsSatellite; with both off it is
     * SettingsDisable.
     */
    public Settings getSettings() {
        if (!isPermissionEnabled()) {
            return Settings.PermissionDisable;
        }

        boolean networkProviderEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        boolean gpsProviderEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

        if (gpsProviderEnabled && networkProviderEnabled) {
            return Settings.SettingsNetworkAndSatellite;
        }
        else if (gpsProviderEnabled) {
            return Settings.SettingsSatellite;
        }
        else if (networkProviderEnabled) {
            return Settings.SettingsNetwork;
        }

        return Settings.SettingsDisable;
    }

    @Override
    public void restartLocationManager() {
        AntiRadarSystem.getInstance().restartLocationManager();
    }

    /**
     * Both fine and coarse permissions must be granted; any exception from the check counts as not
     * granted.
     */
    private boolean isPermissionEnabled() {
        try {
            return (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Same test as isPermissionEnabled, but a missing permission also posts a settings-change
     * notification, so every guarded start or stop path reports it.
     */
    private boolean checkPermissionEnabled() {
        boolean result = isPermissionEnabled();
        if (!result) {
            sendOnSettingsChangeEvent();
        }
        return result;
    }

    /**
     * Запуск прослушивателя состояния спутников
     */
    private synchronized void startGpsStatusListener() {
        if (!checkPermissionEnabled()) {
            return;
        }

        try
        {
            // API 24 (N) and later use GnssStatus, which delivers the status directly. Earlier
            // versions get only an event code, so the listener re-reads the full GpsStatus and
            // re-checks permission each time, because permission may be revoked while the listener
            // is registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gnssStatusCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        super.onSatelliteStatusChanged(status);
                        checkGnssStatus(status);
                    }
                };
                locationManager.registerGnssStatusCallback(gnssStatusCallback);
            }
            else {
                gpsStatusListener = new GpsStatus.Listener() {
                    @Override
                    public void onGpsStatusChanged(int event) {
                        if (checkPermissionEnabled()) {
                            final GpsStatus status = locationManager.getGpsStatus(null);
                            checkGpsStatus(status);
                        }
                    }
                };
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
        }
        catch (SecurityException e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Остановка прослушывания изменения состояния спутников
     */
    private synchronized void stopGpsStatusListener() {
        if (!checkPermissionEnabled()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (gnssStatusCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
                gnssStatusCallback = null;
            }
        }
        else {
            if (gpsStatusListener != null) {
                locationManager.removeGpsStatusListener(gpsStatusListener);
                gpsStatusListener = null;
            }
        }
    }

    /**
     * Обработчик изменения состояния спутников (Nougat и выше)
     */
    private void checkGnssStatus(GnssStatus status) {
        // Counts the satellites flagged as used in the fix among all reported. For example, 12
        // reported with 6 used gives setSatellitesCount(6, 12); the base class treats that as a
        // signal because 6 is more than 4.
        int count = status.getSatelliteCount();
        int satellitesCount = 0;           // количество подключенных спутников
        for (int i = 0; i < count; i++) {
            if (status.usedInFix(i)) {
                satellitesCount++;
            }
        }

        setSatellitesCount(satellitesCount, count);
    }

    /**
     * The pre-N satellite list is only iterable, so the total is counted during the same pass that
     * counts satellites used in the fix.
     */
    private void checkGpsStatus(GpsStatus status) {
        int satellitesCount = 0;
        int count = 0;

        Iterable<GpsSatellite> satellites = status.getSatellites();
        for (GpsSatellite satellite : satellites) {
            count++;
            if (satellite.usedInFix()) {
                satellitesCount++;
            }
        }

        setSatellitesCount(satellitesCount, count);
    }

    /**
     * Возвращает последнее известное местоположение для всех провайдеров геолокации
     * @return Последняя геолокация
     */
    @SuppressLint("MissingPermission")
    private android.location.Location getLastKnownLocation() {
        // Returns the first non-null cached fix in provider-list order, not the newest one. A
        // SecurityException for one provider is logged and the loop moves on to the next.
        synchronized (this) {
            if (!checkPermissionEnabled()) {
                return null;
            }

            android.location.Location l = null;
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                try {
                    l = locationManager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    LogWriter.logException(e);
                }
                if (l != null) {
                    break;
                }
            }
            return l;
        }
    }

    /**
     * The wide 5000 m threshold applies only until the first fix, which replaces it through
     * startMonitoring().
     */
    private void startMonitoringFirstTime() {
        startMonitoring(FIRST_MIN_DISTANCE);
    }

    private void startMonitoring() {
        startMonitoring(MIN_DISTANCE);
    }

    /**
     * Начинает прослушивание событий изменения геолокации
     */
    @SuppressLint("MissingPermission")
    private void startMonitoring(float minDistance) {
        synchronized (this) {
            if (!checkPermissionEnabled()) {
                return;
            }

            List<String> providers = locationManager.getAllProviders();
            try {
                for (String providerName : providers) {
                    // The passive provider hands on every other provider's fix: each GPS fix would come twice.
                    if (android.location.LocationManager.PASSIVE_PROVIDER.equals(providerName)) {
                        continue;
                    }
                    LogWriter.log("GPSLocationManager requestLocationUpdates: " + providerName);
                    // The same listener is registered for every other provider, including disabled ones.
                    // A SecurityException ends the loop, so later providers are not registered.
                    locationManager.requestLocationUpdates(providerName, MIN_TIME, minDistance, locationListener);
                }
            } catch (SecurityException e) {
                LogWriter.logException(e);
            }
        }
    }

    /**
     * Останавливает прослушивание событий изменения геолокации
     */
    private synchronized void stopMonitoring() {
        if (!checkPermissionEnabled()) {
            return;
        }

        if ((locationManager != null) && (locationListener != null)) {
            LogWriter.log("GPSLocationManager: stopMonitoring");
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Устанавливает новую геолокацию. После первой геолокации принимаются только данные от gps провайдера,
     * для network провайдера отправляется только сообщение.
     * @param location Геолокация
     */
    private void setLocation(android.location.Location location) {
        // Converted first so speed is in km/h before the base class compares it with the previous
        // speed.
        Location l = Location.createLocation(location);

        if (firstLocation) {
            location.getProvider();
            firstLocation = false;

            // On the first fix after a normal start, speed is forced to -1. The base class then
            // posts NoGPSSignal instead of gps_data_did_change. During a restart the real speed is
            // kept.
            if (!AntiRadarSystem.getInstance().getAppState().isRestarting()) {
                l.setSpeed(-1);
            }
            setLocation(l);

            // Posted to the main looper rather than run inline, so the swap from the 5000 m to the
            // 1 m registration happens after the current listener callback or start() call
            // returns.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopMonitoring();
                    startMonitoring();
                }
            });
        }
        else {
            // After the first fix, a fix from any provider other than gps or network is dropped
            // without a notification.
            if (location.getProvider().equals(android.location.LocationManager.GPS_PROVIDER)) {
                setLocation(l);
            }
            else if (location.getProvider().equals(android.location.LocationManager.NETWORK_PROVIDER)) {
                NotificationCenter.getInstance().postNotification("NetworkProviderLocationDidChangeNotification", this);
            }
        }

        // Cleared on every fix, so only the first fix after a restart keeps its measured speed.
        AntiRadarSystem.getInstance().getAppState().setRestarting(false);
    }

    @Override
    public void resetAGPS() {
        // Clears the GPS assistance data, then asks the GPS provider to inject fresh XTRA data and
        // time, and finally tells the user with a long toast.
        locationManager.sendExtraCommand(android.location.LocationManager.GPS_PROVIDER, "delete_aiding_data", null);

        Bundle data = new Bundle();
        locationManager.sendExtraCommand(android.location.LocationManager.GPS_PROVIDER, "force_xtra_injection", data);
        locationManager.sendExtraCommand(android.location.LocationManager.GPS_PROVIDER, "force_time_injection", data);

        AntiRadarSystem.showToast(getContext().getString(R.string.agps_reset), Toast.LENGTH_LONG);
    }

    /**
     * No-op here; availability is not tracked by this manager.
     */
    @Override
    public void setLocationAvailable(boolean enable) {
    }
}
