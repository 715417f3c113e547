package com.draberel.antiradarbasemodule.logic.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.ScheduledResult;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.trips.CurrentTripDetector;
import com.draberel.antiradarbasemodule.logic.trips.TripManager;

import java.util.Timer;

/**
 * Отвечает за определение текущей геолокации.
 * Информирует об изменении геолокации и состоянии спутников посредством {@link com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter}.
 */
public abstract class LocationManager {

    public enum Settings {
        PermissionDisable, //нет прав на использование геолокации
        SettingsDisable, //нет подключения к системе геолокации
        SettingsNetwork, //подключен только к сотом у оператора
        SettingsSatellite, //подключен только к спутнику
        SettingsNetworkAndSatellite //подключен к сотам и спутникам
    }

    /**
     * A weak satellite count must last this long (30 s) before the signal is reported as lost.
     */
    private static final long NO_SATELLITE_SIGNAL_TIMER_DELAY = 30000; //дельта времени, через которое следует оповестить, что нет спутниково сигнала
    private static final long SAVE_COORD_TIMER_PERIOD = 60000; // дельта времени, через которое следует сохранить по координату (минута)

    private static final String SAVED_LATITUDE_KEY = "SavedLatitude";
    private static final String SAVED_LONGITUDE_KEY = "SavedLongitude";

    private boolean started;

    private double distance; // дистанция, пройденная между последним известным ориентиром и текущим
    /**
     * -1 means no speed is known yet. A location speed of -1 also marks a fix without signal.
     */
    private double previousSpeed = -1; // скорость на предыдущем ориентире
    private long previousTime = -1; // время на предыдущем ориентире
    private Coord previousCoord; // последний известный ориентир (используется для расчета дистанции и ускорения)
    private double course;
    private double lastCourse;
    private long deltaTime;
    private double accelerate; // ускорение
    private Location location; // текущая геолокация
    private Coord savedCoordinate; // сохраненная позиция текущей геолокации (обновляется раз в минуту)

    private Timer timerNoSignal;
    private ScheduledResult noSatelliteSignalTimer;
    private ScheduledResult saveCoordinateTimer;
    private int satellitesInFixCount, satellitesAllCount;

    private SharedPreferences sharedPreferences;
    private Context context;

    /**
     * Наличие спутникового сигнала (null - еще не определено)
     */
    private Boolean satelliteSignal;

    private boolean needToSaveCoord; //нужно ли сохранять геолокацию (для gps, да, для network нет)

    private boolean mGpsProviderEnabled;
    private boolean mNetworkProviderEnabled;

    /**
     * This constructor neither loads the saved coordinate nor starts the save timer.
     */
    public LocationManager(Context context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Конструктор для расширрения
     * @param context Контекст
     * @param needToSaveCoord Требуется ли сохранение текущей геолокации
     */
    public LocationManager(Context context, boolean needToSaveCoord) {
        this.context = context;
        this.needToSaveCoord = needToSaveCoord;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        loadCoord();
    }

    /**
     * Вызывается при запуске прослушивания геолокации
     */
    public void start() {
        LogWriter.log("LocationManager start: " + getClass().getName());

        // previousCoord, previousSpeed and lastCourse are not reset here. Checks after a restart
        // compare against the fix from before it.
        started = true;
        location = null;
        satellitesInFixCount = 0;
        satelliteSignal = null;

        if (needToSaveCoord) {
            startSaveCoordTimer();
        }
    }

    /**
     * Вызывается при остановке прослушивания геолокации
     */
    public void stop() {
        LogWriter.log("LocationManager stop: " + getClass().getName());

        stopSaveCoordTimer();
        stopNoSatelliteSignalTimer();

        started = false;

        LogWriter.log("LocationManager isReloading: " + AntiRadarSystem.getInstance().getAppState().isRestarting());
        // gps_did_stop is not posted while the app state is restarting.
        if (!AntiRadarSystem.getInstance().getAppState().isRestarting()) {
            NotificationCenter.getInstance().postNotification("gps_did_stop", this);
        }
    }

    /**
     * Определяет, что настройки для работы в нормальном режиме.
     * @return Да - требуется минимум спутниковые, нет - нет
     */
    public boolean isWorkingSettings() {
        Settings settings = getSettings();
        // A satellite provider is required. Network alone does not count as working.
        return settings == Settings.SettingsSatellite || settings == Settings.SettingsNetworkAndSatellite;
    }

    //Определяет параметры работы приемника
    //Будет возвращено одно из значений:
    //PermissionDisable, //нет прав на использование геолокации
    //SettingsDisable, //нет подключения к системе геолокации
    //SettingsNetwork, //подключен только к сотом у оператора
    //SettingsSatellite, //подключен только к спутнику
    //SettingsNetworkAndSatellite //подключен к сотам и спутникам
    public abstract Settings getSettings();

    /**
     * Возвращает количество спутников.
     */
    public int getSatellitesCount() {
        return satellitesAllCount;
    }

    public int getSatellitesInFixCount() {
        return satellitesInFixCount;
    }

    /**
     * Показывает наличие сигнала от спутников
     */
    public boolean isSatelliteSignal() {
        // A null value (not yet determined) reads as no signal.
        return (satelliteSignal != null && satelliteSignal == true);
    }

    //При изменении количества спутников присваивает количество спутников новым значением,
    //если их стало не больше 4х штук, запускает таймер оповещения об отсутствии сигнала от спутников. Если спутников снова стало > 4, вышлет сигнал о наличии сигнала от спутников
    protected synchronized void setSatellitesCount(int withGpsCount, int count) {
        this.satellitesInFixCount = withGpsCount;
        this.satellitesAllCount = count;

        // More than 4 satellites in the fix means signal: 5 gives signal, 4 does not.
        boolean satelliteSignalNow = (satellitesInFixCount > 4);

        // A recovery cancels a pending timer also while the signal still reads as present.
        if (satelliteSignalNow) {
            stopNoSatelliteSignalTimer();
        }

        // Acts only when no state is stored yet or the state changes. Gaining signal takes effect
        // at once. Losing it only starts the 30 s timer, which a recovery cancels.
        if ((satelliteSignal == null) || (satelliteSignal.booleanValue() != satelliteSignalNow)) {
            if (satelliteSignalNow) {
                setSatelliteSignal(true);
            } else {
                startNoSatelliteSignalTimer();
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Возвращает сохраненное значение геолокации. Будет null, если не было активации.
     * @return Сохраненная геолокация
     */
    public Coord getSavedCoordinate() {
        return savedCoordinate;
    }

    public void processLocation(android.location.Location l) {

    }

    /**
     * Возвращает текущее значение геолокации. Будет null, если не было активации.
     * @return Текущая геолокация
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Устанавливает новое значение текущей геолокации
     * @param l Новая геолокация
     */
    protected void setLocation(Location l) {
        synchronized (this) {
            boolean ok = true;

            // The checks run only when the coordinate moved. An unchanged coordinate keeps the
            // previous distance and acceleration.
            if (previousCoord != null && !previousCoord.equals(l.getCoordinate())) {
                distance = l.getCoordinate().distanceTo(previousCoord);
                if (previousTime == -1) {
                    previousTime = System.currentTimeMillis();
                }
                // Whole seconds in m/s², e.g. 36 to 72 km/h over 5 s gives (20 - 10) / 5 = 2.
                // Fixes under 1 s apart give deltaTime 0 and acceleration 0.
                deltaTime = (l.getTime() - previousTime) / 1000;
                accelerate = (deltaTime == 0 || previousSpeed == -1) ? 0 : (((l.getSpeed() / 3.6) - (previousSpeed / 3.6))/deltaTime);

                ok = AntiRadarSystem.isAccelerateCorrect(accelerate);
                boolean hasSatelliteSignal = isSatelliteSignal();
                ok = ok && hasSatelliteSignal;

                // A failing fix (implausible acceleration or no satellite signal) is dropped
                // without touching the previous values. It is accepted anyway in demo mode or when
                // no location is set yet.
                if (!(AntiRadarSystem.getInstance().getAppState().isDemo() || location == null)) {
                    if (!ok) return;
                }
            }

            // Only the very first fix, with no location and no previous speed, is marked -1. After
            // start() a fix keeps its speed if previousSpeed survived.
            l.setSpeed(((location == null) && (previousSpeed == -1)) ? -1 : l.getSpeed());
            previousSpeed = l.getSpeed();
            previousTime = l.getTime();
            previousCoord = l.getCoordinate();

            // Course is taken only at 10 km/h or more. Slower fixes reuse the last course.
            if (l.getCourse() >= 0 && l.getSpeed() >= Config.MIN_SPEED_FOR_COURSE_DETECTION) {
                lastCourse = l.getCourse();
            }

            location = l;
            location.setCourse(lastCourse);

            // Speed -1 is reported as NoGPSSignal instead of gps_data_did_change.
            if (l.getSpeed() != -1) {
                NotificationCenter.getInstance().postNotification("gps_data_did_change", this);
            }
            else {
                NotificationCenter.getInstance().postNotification("NoGPSSignal", this);
            }
        }
    }

    /**
     * Рестарт в тот момент, когда включены gps данные и поездка активна
     */
    private void restartLocationManagerInActiveTrip() {
        TripManager tripManager = AntiRadarSystem.getInstance().getTripManager();
        if (tripManager == null) {
            LogWriter.log("tripManager is null !!!");
            return;
        }
        if (tripManager.getCurrentTripDetector().getStatus() != CurrentTripDetector.Status.Started) {
            return;
        }

        if (!AntiRadarSystem.getInstance().getSettings().isResetGPSEnabled()) {
            return;
        }

        restartLocationManager();
    }

    /**
     * Does nothing here. Subclasses decide what a restart means.
     */
    public void restartLocationManager() {

    }

    /**
     * Вызвается при изменении настроек приемника геолокации
     */
    protected void sendOnSettingsChangeEvent() {
        NotificationCenter.getInstance().postNotification("gps_settings_did_change", this);
    }

    public abstract void setLocationAvailable(boolean available);

    /**
     * Присвоение изменения наличия спутникого сигнала, также отправка сообщения об изменении
     * @param signal Наличие спутникового сигнала
     */
    private void setSatelliteSignal(boolean signal) {
        satelliteSignal = signal;
        NotificationCenter.getInstance().postNotification("gps_satellite_signal_did_change", this);
    }

    /**
     * Запуск таймера для сохранения текущей геолокации
     */
    private void startSaveCoordTimer() {
        LogWriter.log("startSaveCoordTimer: Timer Start");

        // Runs saveCoord every SAVE_COORD_TIMER_PERIOD until stopSaveCoordTimer cancels it.
        saveCoordinateTimer = ScheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                saveCoord();
            }
        }, 0, SAVE_COORD_TIMER_PERIOD);
    }

    /**
     * Остановка таймера сохранения текущей геолокации
     */
    private void stopSaveCoordTimer() {
        if (saveCoordinateTimer != null) {
            saveCoordinateTimer.cancel();
            saveCoordinateTimer = null;
        }
    }

    /**
     * Сохранение текущей геолокации. Сообщение об изменении сохраненной геолокации не отправляется.
     * Если текущая геолокация empty то ничего не произойдет.
     */
    private synchronized void saveCoord() {
        if (location != null) {
            savedCoordinate = location.getCoordinate();

            // Stored as decimal strings and parsed back by loadCoord with Double.valueOf.
            sharedPreferences.edit().putString(SAVED_LATITUDE_KEY, "" + savedCoordinate.getLatitude())
                                    .putString(SAVED_LONGITUDE_KEY, "" + savedCoordinate.getLongitude()).apply();
        }
    }

    /**
     * Загрузка сохраненной геолокации из хранилища
     */
    private void loadCoord() {
        String latitude = sharedPreferences.getString(SAVED_LATITUDE_KEY, null);
        String longitude = sharedPreferences.getString(SAVED_LONGITUDE_KEY, null);
        // If either key is missing or empty, savedCoordinate stays null.
        if (latitude == null || latitude.isEmpty() || longitude == null || longitude.isEmpty()) {
            return;
        }
        savedCoordinate = Coord.coord(Double.valueOf(latitude),  Double.valueOf(longitude));
    }

    /**
     * Запуск таймера изменения отсутствия спутникового сигнала
     */
    private void startNoSatelliteSignalTimer() {
        // One timer at a time: the weak-signal callbacks (about one a second) must not stack them.
        if (noSatelliteSignalTimer != null) {
            return;
        }
        try {
            LogWriter.log(getClass().getSimpleName() + " startNoSatelliteSignalTimer: Timer start");

            noSatelliteSignalTimer = ScheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Runs only if no stop call cancelled the timer within 30 s. It posts the
                    // signal change, then drops its own reference.
                    synchronized (LocationManager.this) {
                        if (noSatelliteSignalTimer == null) {
                            return;
                        }
                        setSatelliteSignal(false);
                        stopNoSatelliteSignalTimer();
                    }
                }
            }, NO_SATELLITE_SIGNAL_TIMER_DELAY);
        }
        catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Остановка таймера изменения отсутствия спутникового сигнала
     */
    private void stopNoSatelliteSignalTimer() {
        if (noSatelliteSignalTimer != null) {
            try {
                noSatelliteSignalTimer.cancel();
            }
            catch (Exception e) {
                LogWriter.logException(e);
            }

            noSatelliteSignalTimer = null;
        }
    }

    /**
     * Возвращает текущее значение ускорения
     */
    public double getAccelerate() {
        return accelerate;
    }

    /**
     * Возвращает пройденную дистанцию между двумя последними данными о геолокации
     */
    public double getDistance() {
        return distance;
    }

    public boolean isGpsProviderEnabled() {return mGpsProviderEnabled; }
    public void setGpsProviderEnabled(boolean gpsProviderEnabled) { this.mGpsProviderEnabled = gpsProviderEnabled; }

    public boolean isNetworkProviderEnabled() {
        return mNetworkProviderEnabled;
    }
    public void setNetworkProviderEnabled(boolean networkProviderEnabled) { this.mNetworkProviderEnabled = networkProviderEnabled;}

    public boolean isLocationEnabled() {
        // Only SettingsDisable counts as disabled. PermissionDisable still returns true here.
        return getSettings() != Settings.SettingsDisable;
    }

    public void resetAGPS() {}
}
