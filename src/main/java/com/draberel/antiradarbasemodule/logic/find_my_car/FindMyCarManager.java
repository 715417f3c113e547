/*
 * Tracks where the car was parked using the JedAI SDK. A boolean flag in default SharedPreferences
 * says whether the feature is on; setActive stores it and init then starts or stops the JedAI
 * service to match. While started, a listener registered with a fixed event filter turns each
 * event that has a location into a FindMyCarInfo, stores it and posts a "FindMyCarInfoReceived"
 * notification. Turning the feature off clears the stored info and posts the same notification
 * with null.
 */
package com.draberel.antiradarbasemodule.logic.find_my_car;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenronor.jedai.common.EventConfig;
import com.fenronor.jedai.common.JedAIEvent;
import com.fenronor.jedai.common.JedAIEventListener;
import com.fenronor.jedai.common.poi.Point;
import com.fenronor.jedai.core.api.JedAI;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.util.Date;

public class FindMyCarManager {

    private static final String ACTIVE_KEY = "find_my_car";

    //--------------------------------------------------------------------------------------

    private Context context;
    /**
     * Default preferences for the context, so the flag lives in the same file as other code using
     * the default preferences.
     */
    private SharedPreferences settings;

    /**
     * Last received position, held in memory only, so it is lost when this object is recreated.
     */
    private FindMyCarInfo findMyCarInfo;

    /**
     * Guards startService and stopService against repeated calls.
     */
    private boolean started = false;

    //---------------------------------------------------------------------------------------

    public FindMyCarManager(Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(context);

        // JedAI is set up once here, before any start or stop.
        JedAI.setup(context);
    }

    //---------------------------------------------------------------------------------------

    public void setActive(boolean active) {
        if (!active) {
            // Clearing before saving the flag means observers get a null notification when the
            // feature is switched off.
            setFindMyCarInfo(null);
        }

        // apply writes to disk asynchronously but updates the in-memory value at once, so isActive
        // inside init already sees the new flag.
        settings.edit().putBoolean(ACTIVE_KEY, active).apply();
        init();
    }

    public boolean isActive() {
        return settings.getBoolean(ACTIVE_KEY, false);
    }

    public boolean hasActiveFlag() {
        // Distinguishes a flag that was never set from one saved as false, which isActive cannot
        // do.
        return settings.contains(ACTIVE_KEY);
    }

    //---------------------------------------------------------------------------------------

    public void init() {
        boolean active = isActive();
        LogWriter.log("FindMyCarManager init: active=" + active);

        if (active) {
            startService();
        } else {
            stopService();
        }

        // sendRequest only writes a log line.
        sendRequest();
    }

    //---------------------------------------------------------------------------------------

    public FindMyCarInfo getFindMyCarInfo() {
        // Returns null when nothing has been received or when the stored coordinate fails isValid.
        if (findMyCarInfo != null) {
            if (findMyCarInfo.isValid())
                return findMyCarInfo;
        }

        return null;
    }

    public void sendRequest() {
        LogWriter.log("FindMyCarManager sendRequest");
    }

    //--------------------------------------------------------------------------------------

    private void setFindMyCarInfo(FindMyCarInfo findMyCarInfo) {
        this.findMyCarInfo = findMyCarInfo;
        NotificationCenter.getInstance().postNotification("FindMyCarInfoReceived", findMyCarInfo);
    }

    //---------------------------------------------------------------------------------------

    private void startService() {
        if (started)
            return;

        try {
            JedAI jed = JedAI.getInstance();
            jed.start();

            registerNotifications();
            // Set only after start and registration finish without exception; if either throws,
            // the error is logged, started stays false and the next init tries again.
            started = true;

        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    private void stopService() {
        if (!started)
            return;

        try {
            JedAI jed = JedAI.getInstance();
            jed.stop();

            unregisterNotifications();
            // Likewise on stop: if stopping throws, started stays true, so a later stop call
            // retries.
            started = false;

        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    private void registerNotifications() {
        EventConfig.Builder builder = new EventConfig.Builder();
        // Raw JedAI filter values for event, activity and vehicle type
        builder.onEventTypes(32L).hasActivityType(4L).hasVehicleType(2L);

        JedAI jed = JedAI.getInstance();
        if (jed != null)
            jed.registerEvents(mJedAIEventListener, builder.build());
    }

    private void unregisterNotifications() {
        JedAI jed = JedAI.getInstance();
        if (jed != null)
            jed.unregisterEvents(mJedAIEventListener);
    }

    //---------------------------------------------------------------------------------------

    private JedAIEventListener mJedAIEventListener = new JedAIEventListener() {
        // Events without a location are ignored; the timestamp is passed to Date as milliseconds
        // since the epoch.
        @Override
        public void onEvent(JedAIEvent event) {
            Point point = event.getLocation();
            if (point == null)
                return;

            Coord coord = new Coord(point.getLatitude(), point.getLongitude());
            Date date = new Date(event.getTimestamp());

            FindMyCarInfo findMyCarInfo = new FindMyCarInfo(coord, date);

            setFindMyCarInfo(findMyCarInfo);
        }
    };
}
