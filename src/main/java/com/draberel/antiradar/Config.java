/*
 * Holds app-wide tuning constants (speed thresholds, trip timing, server polling intervals,
 * database file version) and a singleton that exposes choices which depend on the build flavor.
 * init(Context) builds a one-line summary of app version, OS version and device; until it runs, or
 * if it fails, getAppInfo returns null. isFreeApp reads the flavor string, and getServiceClass
 * uses it to pick the service class by its full name, falling back to AntiradarService. getDBURL
 * builds a region's database download address from the base name, the file version and the
 * region's string form.
 */
package com.draberel.antiradar;

import android.content.Context;

import com.draberel.android_tools.AppTools;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.database.Region;
import com.draberel.antiradar.logic.system.AntiradarService;

import java.util.Locale;

public class Config {
    public static final String LOG_TAG = "Antiradar";

    private static final Config ourInstance = new Config();

    public static Config getInstance() {
        return ourInstance;
    }

    public static final double
            MAX_ALLOWED_ACCELERATE = 1.8;
    public static final double
            SPEED_FOR_START_TRACKING = 20; // km/h
    public static final long
            SPEED_FOR_END_TRACKING = 5; // km/h
    /**
     * 20 * 60 * 1000 = 1,200,000 ms, which is twenty minutes.
     */
    public static final long
            TRIP_END_TIME_INTERVAL = 20 * 60 * 1000; // мс - интервал для определения конца поездки
    public static final double
            MIN_SPEED_FOR_COURSE_DETECTION = 10; // определяем напровление, только если мы ехали быстрее указанного значения

    public static final int COUNT_MEASURES_FOR_START_TRACKING = 8;

    // сколько сателитов провериваем всегда
    public static final int MIN_SATELLITE_COUNT = 4;

    public static final int MAXIMUM_SPEED_TO_ASK_PLACE = 10;

    public static final int MIN_SPEED_FOR_DISPLAY = 5;

    public static final String SUPPORT_EMAIL = "support@vendor.example";

    public static final String LOAD_DB = "com.draberel.antiradarm.load_db";
    public static final String LOAD_TRIPS = "com.draberel.antiradarm.load_trips";

    public static final String TRIP_URL = "https://trips.example/map/trip?id=%s";

    public static final String AUTH_SCHEME = "antiradar-login";
    public static final String AUTH_HOST = "auth";

    public static final int BINARY_DB_FILE_VERSION = 14;
    private static final String BINARY_DB_FILE_URL_TEMPLATE = "https://db.example/%s/v%d/%s.gz";

    private String appInfo;
    
    public void init(Context context) {
        // Any exception from the version or device lookups is logged and swallowed, so appInfo
        // stays null instead of init failing.
        try {
            this.appInfo = String.format("app ver: %s, os ver: Android %s, device: %s",
                    AppTools.getAppVersion(context), AppTools.getOSVersion(), AppTools.getDeviceName());
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    public int getOmniGroup() {
        return BuildConfig.OMNI_GROUP;
    }

    public boolean isFreeApp() {
        // The match is a case-insensitive substring test: "playMarketProdFree" lowercases to
        // "playmarketprodfree", which contains "free", so this build counts as free.
        if (BuildConfig.FLAVOR.toLowerCase().contains("free")) {
            return true;
        }
        return false;
    }

    public Class<?> getServiceClass() {
        String className = "com.draberel.antiradar.";
        if (isFreeApp()) {
            className += "FreeAntiradarService";
        } else {
            className += "FullAntiradarService";
        }

        try {
            // In a free build this loads "com.draberel.antiradar.FreeAntiradarService". If the
            // named class cannot be found, the error is logged and the base service class is
            // returned, so callers always get a usable class.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogWriter.logException(e);
            return AntiradarService.class;
        }
    }

    public static final long SERVER_NORMAL_REQUEST_INTERVAL = 1000 * 30; // мс (30 сек)
    public static final long SERVER_BUSY_REQUEST_INTERVAL = 1000 * 60 * 5; // мс (5 мин)

    public static final int PARSE_API_VERSION = 9;

    public boolean isDevelopMode() {
        if (isFreeApp()) {
            return BuildConfig.DEBUG;
        }
        return BuildConfig.DEBUG;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public static final int DEMO_SPEED_DELTA = 5; // km/h сколько добавлять к скорости устройства в демо-режиме

    public static final int OMNI_CATEGORY_ID = 736;

    public static String getDBURL(Region region) {
        // Locale.US keeps the %d version number in ASCII digits whatever the device locale is; the
        // region goes in through its toString().
        return String.format(Locale.US, BINARY_DB_FILE_URL_TEMPLATE, BuildConfig.BINARY_DB, BINARY_DB_FILE_VERSION, region.toString());
    }
}
