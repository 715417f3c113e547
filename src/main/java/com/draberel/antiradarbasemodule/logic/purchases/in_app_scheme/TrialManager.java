/*
 * Tracks the free trial. The constructor stores a start time on first run, derives the trial state
 * from it and subscribes to network state changes. check, and each network change in a free build
 * while online, calls the "check_trial" cloud function with the device id. The reply overwrites
 * the trial state and rewrites the stored start time so later local reads agree with it.
 * "TrialModeDidCheckFromServer" is posted after every reply, success or error. destroy
 * unsubscribes.
 */
package com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme;

import android.content.Context;
import android.content.SharedPreferences;

import com.draberel.android_tools.Base64Tools;
import com.draberel.android_tools.NetworkTools;
import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Управляет бесплатным пробным периодом.
 * Демонстрационный режим длится 7 дней.
 * Дата начала пробного периода хранится в локальных настройках, а также в облаке на сервере.
 * Сервер является основным источником информации о начале и окончании пробного периода.
 * Устройство получает информацию из локальных настроек. Если есть интернет, устройство отправляет
 * запрос на сервер, и получает актуальную информацию. Если интернета нет, запрос на сервер
 * не отправляется, и используется локальная информация.
 */
public class TrialManager implements Observer {
    /**
     * 24 * 60 * 60 * 1000 milliseconds.
     */
    private static final long MILLIS_IN_DAY = 86400000;

    /**
     * Preferences file used only by this class. Its single value is the trial start time in epoch
     * milliseconds, Base64-encoded.
     */
    private static final String LOCAL_SETTINGS_FILENAME =
            "BoWAJUvmTiNgeokwCXNBoVurij2xRA3xbgmnBZnd";
    private static final String START_DATETIME_KEY = "PNCv3cANAnRFaEqVvWFdhC7AUefenXtKnWyZWsvZ";

    private Context context;
    private SharedPreferences sharedPreferences;

    /**
     * Пробный период активен.
     */
    private boolean trialMode;
    /***
     * Количество времени, которое осталось до конца пробного периода.
     */
    private long timeLeft;
    /**
     * Происходит загрузка данных об активации с сервера.
     */
    private boolean serverRequest;

    // PUBLIC METHODS
    public TrialManager(Context context) {
        this.context = context;

        sharedPreferences = context.getSharedPreferences(LOCAL_SETTINGS_FILENAME, Context.MODE_PRIVATE);

        // Only when no start time exists yet; an existing value is never reset here.
        if (!sharedPreferences.contains(START_DATETIME_KEY)) {
            saveStartDateTime(System.currentTimeMillis());
        }

        loadLocalInfo();

        startObserving();
    }

    public void destroy() {
        stopObserving();
    }

    public void check(OnCompletion completion) {
        // Offline, the completion gets true at once and the local state stands.
        if (NetworkTools.isOnline(context)) {
            loadServerInfo(completion);

        } else {
            if (completion != null) {
                completion.onCompletion(true);
            }
        }
    }

    public boolean isTrialActive() {
        return trialMode;
    }

    /**
     * Rounds up: 1.5 days left gives 1 + 1 = 2, and exactly 2 days gives 2. Outside the trial, or
     * with no time left, the result is 0.
     */
    public int daysLeft() {
        if (trialMode && timeLeft > 0) {
            long days = timeLeft / MILLIS_IN_DAY;
            if (timeLeft % MILLIS_IN_DAY != 0) {
                days++;
            }
            return (int)days;

        } else {
            return 0;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // No completion is passed, so only the notification reports the result.
        if (Config.getInstance().isFreeApp()) {
            if (AntiRadarSystem.getInstance().isOnline()) {
                loadServerInfo(null);
            }
        }
    }

    // PRIVATE METHODS
    private void loadServerInfo(final OnCompletion completion) {
        // While a request is in flight, a second caller gets true immediately and sees the state
        // from before the reply.
        if (serverRequest) {
            if (completion != null) {
                completion.onCompletion(true);
            }
            return;
        }

        serverRequest = true;

        final String deviceId = Account.getInstance().getDeviceID();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("deviceid", deviceId);

        ParseCloud.callFunctionInBackground("check_trial", params, new FunctionCallback<Map<String, Object>>() {
            public void done(Map<String, Object> result, ParseException e) {
                // Cleared first, so the next call can start a new request even if parsing below
                // throws.
                serverRequest = false;
                if (e == null) {
                    trialMode = (boolean) result.get("active");
                    // The server value is treated as milliseconds, both here and in
                    // updateStartDateTime.
                    timeLeft = (int) result.get("remain");

                    updateStartDateTime(timeLeft);

                    LogWriter.log("parse check_trial: " + trialMode + " for deviceId=" + deviceId);

                } else {
                    LogWriter.log("parse check_trial: error");
                }

                NotificationCenter.getInstance().postNotification("TrialModeDidCheckFromServer", TrialManager.this);

                if (completion != null) {
                    // On error the completion gets false and the previous trialMode and timeLeft
                    // are kept.
                    completion.onCompletion(e == null);
                }
            }
        });
    }

    private void loadLocalInfo() {
        timeLeft = 0;
        // A missing key reads as empty, which means trial off.
        String value = sharedPreferences.getString(START_DATETIME_KEY, "");

        if (value.length() == 0) {
            trialMode = false;
            return;
        }

        value = Base64Tools.decode(value);
        // A value that cannot be decoded also means trial off.
        if (value == null) {
            trialMode = false;
            return;
        }

        long startMillis;
        try {
            startMillis = Long.parseLong(value);

        } catch (Exception e) {
            LogWriter.logException(e);
            trialMode = false;
            return;
        }

        long now = System.currentTimeMillis();
        // Start 3.5 days ago gives 3.5 days left. Day division gives 3 < 7, so the trial is
        // active. At exactly 7 days, 7 is not < 7, so it ends. After expiry timeLeft goes
        // negative.
        timeLeft = startMillis + 7 * MILLIS_IN_DAY - now;
        trialMode = (now - startMillis) / MILLIS_IN_DAY < 7;

        LogWriter.log("local check_trial: " + trialMode);
    }

    private void updateStartDateTime(long timeLeft) {
        // Computes the start time back from the remaining time. With 2 days left the start becomes
        // 5 days ago, so a later local read gives 2 days minus the time elapsed since.
        saveStartDateTime(System.currentTimeMillis() +
                timeLeft - 7 * MILLIS_IN_DAY);
    }

    private void saveStartDateTime(long startTime) {
        String encodedValue = Base64Tools.encode(String.valueOf(startTime));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(START_DATETIME_KEY, encodedValue);
        // apply writes asynchronously; the new value is visible to reads through these preferences
        // right away.
        editor.apply();
    }

    private void startObserving() {
        NotificationCenter.getInstance().addObserver("NetworkStateDidChange", this);
    }

    private void stopObserving() {
        NotificationCenter.getInstance().removeObserver("NetworkStateDidChange", this);
    }
}
