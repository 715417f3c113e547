/*
 * Holds app-wide constants (data file locations, tracking and speed thresholds, timers, support
 * contacts and package names) and an eagerly created singleton that reads per-build values from
 * the application's manifest metadata. init(Context) must run before the metadata getters return
 * real values. Until then, or if loading fails, each getter falls back to a default: false for
 * develop mode, true for the free flag, the base service class, and null for keys, SKU lists and
 * server settings. init also builds a one-line app, OS and device description for getAppInfo.
 */
package com.draberel.antiradarbasemodule;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.draberel.android_tools.AppTools;
import com.draberel.antiradarbasemodule.logic.AntiradarService;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;

import java.util.ArrayList;

public class Config {
    /**
     * Format pattern with one integer placeholder; the dev and production patterns differ only in
     * the base folder.
     */
    public static final String DEV_BINARY_DB_FILE_URL = "https://files.example/antiradar-dev-base/v%d/export.bin";
    public static final String PRO_BINARY_DB_FILE_URL = "https://files.example/antiradar-base/v%d/export.bin";
    public static final int BINARY_DB_FILE_VERSION = 13;
    public static final String LOAD_DB = "com.draberel.antiradarm.load_db";
    public static final String LOAD_TRIPS = "com.draberel.antiradarm.load_trips";

    public static final int MIN_SATELLITE_COUNT = 4;
    public static final int MIN_SPEED_FOR_DISPLAY = 5;
    public static final double MAX_ALLOWED_ACCELERATE = 1.8;
    /**
     * 20*60*1000 = 1,200,000, i.e. twenty minutes expressed in milliseconds.
     */
    public static final long TRIP_END_TIME_INTERVAL = 20*60*1000;

    public static final double MIN_SPEED_FOR_COURSE_DETECTION = 10.0;
    public static final double SPEED_FOR_START_TRACKING = 20.0;
    public static final long SPEED_FOR_END_TRACKING = 5;
    public static final int COUNT_MEASURES_FOR_START_TRACKING = 8;
    public static final int MAXIMUM_SPEED_TO_ASK_PLACE = 10;

    public static final double MIN_SPEED_FOR_PUPLIC_CONTROL_CAMERA = 15.0;

    public static final String TRIP_URL = "https://site.example/map/trip?id=%s";

    public static final int PARSE_API_VERSION = 7;
    public static final String PARSE_CLASS_FOR_TEST_CONNECT = "AchievementScoreScheme";

    public static final String AUTH_HOST = "auth";
    public static final String AUTH_SCHEME = "antiradar-login";

    /**
     * The trial lasts 7 days; the alert value of 2 is a count of remaining days.
     */
    public static final int TRIAL_MODE_DAYS_LENGTH = 7;
    public static final int TRIAL_MODE_DAYS_LEFT_ALERT = 2;

    public static final String LOG_TAG = "Antiradar";

    /**
     * 45 * 1000 = 45,000 ms.
     */
    public static final long NO_SIGNAL_TIMER_DELAY = 45 * 1000;

    public static final int DEMO_SPEED_DELTA = 5;

    /**
     * Normal interval of 30,000 ms; the busy interval below is ten times longer at 300,000 ms.
     */
    public static final long SERVER_NORMAL_REQUEST_INTERVAL = 30 * 1000;
    public static final long SERVER_BUSY_REQUEST_INTERVAL = 300 * 1000;

    public static final int OMNI_CATEGORY_ID = 736;
    public static final int FREE_OMNIDESK_GROUP_ID = 18110;
    public static final int PRO_OMNIDESK_GROUP_ID = 18111;

    public static final String HELP_URL = "https://support.example/l_rus/knowledge_base/";

    public static final String SUPPORT_EMAIL = "support@vendor.example";
    public static final String SALES_EMAIL = "";

    public static final String PRO_PACKAGE_NAME = "com.draberel.antiradar";
    public static final String FREE_PACKAGE_NAME = "com.draberel.antiradar.free";

    private String appInfo;

    private static Config ourInstance = new Config();

    public static Config getInstance() {
        return ourInstance;
    }

    private Bundle metaData;

    public void init(Context context) {
        try {
            // GET_META_DATA is required, otherwise ai.metaData comes back null and every getter
            // uses its fallback.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = ai.metaData;

            // Built after metaData is stored, so a failure here leaves the metadata usable but
            // appInfo null.
            appInfo = String.format("app ver: %s, os ver: Android %s, device: %s", AppTools.getAppVersion(context), AppTools.getOSVersion(), AppTools.getDeviceName());
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    public boolean isDevelopMode() {
        if (metaData != null) {
            return metaData.getBoolean("develop_mode");
        }
        return false;
    }

    /**
     * Without metadata the app is treated as the free build.
     */
    public boolean isFreeApp() {
        if (metaData != null) {
            return metaData.getBoolean("is_free");
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public Class getServiceClass() {
        // Falls back to the base AntiradarService when metadata is missing or the named class
        // cannot be loaded. The raw Class return type is why the unchecked warning is suppressed.
        if (metaData != null) {
            String className = metaData.getString("service_class");
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                LogWriter.logException(e);
            }
        }
        return AntiradarService.class;
    }

    public String getAppPublicKey() {
        if (metaData != null) {
            return metaData.getString("app_public_key");
        }
        return null;
    }

    public ArrayList<String> getSkuPremium() {
        if (metaData != null) {
            // Returns two SKUs in fixed order, first key then second key. A missing key gives a
            // null entry, not a shorter list.
            ArrayList<String> array = new ArrayList<>();
            array.add(metaData.getString("sku_premium"));
            array.add(metaData.getString("sku_premium2"));
            return array;
        }
        return null;
    }

    public ArrayList<String> getSkuPremiumWithoutDiscount() {
        if (metaData != null) {
            ArrayList<String> array = new ArrayList<>();
            array.add(metaData.getString("sku_premium_without_discount"));
            array.add(metaData.getString("sku_premium_without_discount2"));
            return array;
        }
        return null;
    }

    public String getParseServerUrl() {
        if (metaData != null) {
            return metaData.getString("parse_server_url");
        }
        return null;
    }

    public String getParseAppId() {
        if (metaData != null) {
            return metaData.getString("parse_app_id");
        }
        return null;
    }

    public String getParseClientKey() {
        if (metaData != null) {
            return metaData.getString("parse_client_key");
        }
        return null;
    }

    public String getDangerDbHost() {
        if (metaData != null) {
            return metaData.getString("danger_db_host");
        }
        return null;
    }

    /**
     * Null until init has completed its string formatting.
     */
    public String getAppInfo() {
        return appInfo;
    }
}
