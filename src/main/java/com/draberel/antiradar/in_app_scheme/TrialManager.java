/*
 * Tracks a seven-day trial from a start time kept Base64-encoded in private SharedPreferences. The
 * constructor records the first-launch time if none is stored, then derives trialMode and timeLeft
 * locally. check can later replace both with the server's answer and rewrites the stored start
 * time, so later local checks agree with the server. A notification is posted after every server
 * reply, success or error, and only one server request is made per instance.
 */
package com.draberel.antiradar.in_app_scheme;

import android.content.Context;
import android.content.SharedPreferences;

import com.draberel.android_tools.Base64Tools;
import com.draberel.android_tools.NetworkTools;
import com.draberel.antiradar.logic.OnCompletion;
import com.draberel.antiradar.logic.account.user.Account;
import com.draberel.antiradar.logic.cloud.Cloud;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;

import java.util.HashMap;

public class TrialManager {

    private final Context context;

    private static final String START_DATETIME_KEY = "PNCv3cANAnRFaEqVvWFdhC7AUefenXtKnWyZWsvZ";

    /**
     * 86400 * 1000 is computed in int as 86,400,000, which fits before widening to long.
     */
    private static final long MILLIS_IN_DAY = 86400 * 1000;

    private static final long TRIAL_MODE_DAYS_COUNT = 7;

    private static final long TRIAL_MODE_TIME_INTERVAL = TRIAL_MODE_DAYS_COUNT * MILLIS_IN_DAY;

    private static final String LOCAL_SETTINGS_FILENAME = "BoWAJUvmTiNgeokwCXNBoVurij2xRA3xbgmnBZnd";

    private final SharedPreferences sharedPreferences;

    private boolean trialMode;
    private boolean serverRequest;
    private long timeLeft;

    public TrialManager(Context context) {
        this.context = context;

        sharedPreferences = context.getSharedPreferences(LOCAL_SETTINGS_FILENAME, Context.MODE_PRIVATE);
        // Only the first construction stores a start time; later ones keep it, so the trial does
        // not restart.
        if (!sharedPreferences.contains(START_DATETIME_KEY)) {
            saveStartDateTime(System.currentTimeMillis());
        }

        loadLocalInfo();
    }

    public void check(OnCompletion onCompletion) {
        // When offline, the locally computed state stands and the check reports success.
        if (NetworkTools.isOnline(context)) {
            loadServerInfo(onCompletion);
        } else {
            if (onCompletion != null) {
                onCompletion.onCompletion(true);
            }
        }
    }

    public boolean isTrialActive() {
        return trialMode;
    }
    public int daysLeft() {
        if (!trialMode) {
            return 0;
        }
        if (timeLeft <= 0) {
            return 0;
        }

        // Partial days round up: 1.5 days of timeLeft gives 1 day plus a remainder, so 2; exactly
        // 3 days gives 3.
        long days = timeLeft / MILLIS_IN_DAY;
        long trialMillis = timeLeft % MILLIS_IN_DAY;

        if (trialMillis != 0) {
            days++;
        }

        return (int) days;
    }

    private void loadServerInfo(OnCompletion onCompletion) {
        // serverRequest is set before the call and never cleared, so repeat calls skip the network
        // and report success.
        if (serverRequest) {
            if (onCompletion != null) {
                onCompletion.onCompletion(true);
            }
            return;
        }

        serverRequest = true;

        String deviceID = Account.getInstance().getDeviceID();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", deviceID);
        Cloud.checkTrial(params, (result, exception) -> {
            if (exception == null) {
                Object obj = result.get("active");
                if (obj != null) {
                    // Fields missing from the reply keep their current values.
                    trialMode = (Boolean) obj;
                }
                obj = result.get("remain");
                if (obj != null) {
                    timeLeft = (int) obj;
                    // Stores start = now + remain - seven days, so a later local computation of
                    // timeLeft yields the server's remaining time minus the time elapsed since.
                    updateStartDateTime(timeLeft);
                }
                LogWriter.log("parse check_trial: " + trialMode + " for deviceId=" + deviceID);
            } else {
                LogWriter.log("parse check_trial: error");
            }

            NotificationCenter.getInstance().postNotification(
                    "TrialModeDidCheckFromServer",
                    this);

            if (onCompletion != null) {
                onCompletion.onCompletion(exception == null);
            }
        });
    }


    private void loadLocalInfo() {
        timeLeft = 0;
        boolean res = false;
        String buffer = sharedPreferences.getString(START_DATETIME_KEY, "");
        if (buffer.length() == 0) {
            trialMode = false;
            return;
        }
        String number = Base64Tools.decode(buffer);
        if (number == null) {
            trialMode = false;
            return;
        }
        long d = 0;
        try {
            d = Long.parseLong(number);
        } catch (Exception ex) {
            LogWriter.logException(ex);
            trialMode = false;
            return;
        }

        long startTime = d;
        long currentTime = System.currentTimeMillis();
        long diffInMillis = currentTime - startTime;

        // Example: a start 2 days ago gives timeLeft of 5 days in milliseconds; the trial is
        // active while whole elapsed days are under 7, so 6.9 days elapsed counts as 6.
        timeLeft = TRIAL_MODE_TIME_INTERVAL + startTime - currentTime;

        if ((diffInMillis / MILLIS_IN_DAY) < TRIAL_MODE_DAYS_COUNT) {
            res = true;
        }

        trialMode = res;

        LogWriter.log("local check_trial: " + trialMode);
    }

    private void saveStartDateTime(long datetime) {
        String str = String.valueOf(datetime);
        String encoded = Base64Tools.encode(str);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(START_DATETIME_KEY, encoded);
        editor.apply();
    }

    private void updateStartDateTime(long timeLeft) {
        long currentDatetime = System.currentTimeMillis();
        long startDatetime = currentDatetime + timeLeft - TRIAL_MODE_TIME_INTERVAL;

        saveStartDateTime(startDatetime);
    }
}
