/*
 * Holds the app's current State and maps it to the texts, icons and flags used by the widgets, the
 * service notification and other screens. The state field changes only in the constructor and in
 * setState. On a real change, setState refreshes both widget classes and posts
 * "app_state_did_change" through NotificationCenter. A few unrelated boolean flags are kept
 * alongside it, some static and shared, others per instance.
 */
package com.draberel.antiradarbasemodule.logic.common;

import android.content.Context;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.ui.widget.Widget;
import com.draberel.antiradarbasemodule.ui.widget.widget_notext;

public class AppState
{
    public static Boolean getTestRun() {
        return isTestRun;
    }
    public static void setTestRun(Boolean testRun) {
        isTestRun = testRun;
    }
    /**
     * Static like isInitiated, so its value outlives any one AppState instance; isDrivenThrough
     * and isRestarting belong to a single instance.
     */
    private static Boolean isTestRun = false;

    private Boolean isDrivenThrough = false;


    public Boolean getDrivenThrough() {
        return isDrivenThrough;
    }
    public void setDrivenThrough(Boolean drivenThrough) {
        isDrivenThrough = drivenThrough;
    }


    public static Boolean getIsInitiated() {
        return isInitiated;
    }
    public static void setIsInitiated(Boolean isInitiated) {
        AppState.isInitiated = isInitiated;
    }


    public Boolean isRestarting() {
        return isRestarting;
    }
    public void setRestarting(Boolean v) {
        isRestarting = v;
    }
    private Boolean isRestarting;


    /**
     * Each value is classified by the methods below; a new value needs a case in getWidgetText,
     * which otherwise returns null for it.
     */
    public enum State {
        NotActive,
        DbLoading,
        GpsSearching,
        GpsSignalLowAccuracy,
        GpsFound,
        GpsDisabled,
        GpsOnlyNetworkEnabled,
        NoGpsSignal,
        AutoGpsOff,
        DemoMode,
        NoGpsPermission
    }

    /**
     * Starts as NotActive; every switch below throws if it is ever set to null.
     */
    private State state;
    private static Boolean isInitiated = false;
    private Context context;


    public AppState(Context context) {
        this.context = context;
        this.state = State.NotActive;
        this.isRestarting = false;
    }


    public State getState() { return state; }
    /**
     * Equal values return early, so widgets and observers are refreshed only on real changes. The
     * field is assigned before the refreshes so they read the new state, and the posted object is
     * this AppState.
     */
    public void setState(State v)
    {
        if (v == state) { return; }

        state = v;
        Widget.updateWidget(context);
        widget_notext.updateWidget(context);
        NotificationCenter.getInstance().postNotification("app_state_did_change", this);
    }


    /**
     * Covers every State: DemoMode reads as not active, the four no-GPS states share one text, and
     * searching and low accuracy share another; the final null is reached only for a value without
     * a case.
     */
    public String getWidgetText() {
        switch (state) {
            case NotActive:
            case DemoMode:
                return context.getString(R.string.widget_status_not_active);
            case DbLoading:
                return context.getString(R.string.widget_status_db_loading);
            case NoGpsSignal:
            case GpsDisabled:
            case AutoGpsOff:
            case GpsOnlyNetworkEnabled:
                return context.getString(R.string.widget_status_gps_disabled);
            case GpsSearching:
            case GpsSignalLowAccuracy:
                return context.getString(R.string.widget_status_gps_searching);
            case GpsFound:
                return context.getString(R.string.widget_status_active);
            case NoGpsPermission:
                return context.getString(R.string.No_GPS_permission);
        }

        return null;
    }

    /**
     * NotActive, DemoMode and GpsFound have no case and get null, so callers must handle it. For
     * GpsSearching the current satellites-in-fix count is formatted into the text, so the text
     * must be read again as the count changes.
     */
    public String getAppText() {
        switch (state) {
            case DbLoading:
                return context.getString(R.string.loading);
            case GpsDisabled:
                return context.getString(R.string.GPS_disabled);
            case NoGpsSignal:
                return context.getString(R.string.No_GPS_signal);
            case AutoGpsOff:
                return context.getString(R.string.Auto_GPS_off);
            case GpsOnlyNetworkEnabled:
                return context.getString(R.string.GPS_only_network_enabled_message);
            case GpsSearching:
                return String.format(context.getResources().getString(R.string.Getting_GPS_Data), AntiRadarSystem.getInstance().getLocationManager().getSatellitesInFixCount());
            case GpsSignalLowAccuracy:
                return context.getString(R.string.Low_GPS_accuracy);
            case NoGpsPermission:
                return context.getString(R.string.No_GPS_permission_message);
        }

        return null;
    }



    /**
     * Differs from getAppText: GpsFound has its own text, and GpsOnlyNetworkEnabled and
     * NoGpsPermission use shorter strings. NotActive and DemoMode still return null, which leaves
     * the service notification without content text.
     */
    public String getServiceText() {
        switch (state) {
            case DbLoading:
                return context.getString(R.string.loading);
            case GpsDisabled:
                return context.getString(R.string.GPS_disabled);
            case NoGpsSignal:
                return context.getString(R.string.No_GPS_signal);
            case AutoGpsOff:
                return context.getString(R.string.Auto_GPS_off);
            case GpsOnlyNetworkEnabled:
                return context.getString(R.string.GPS_only_network_enabled);
            case GpsSearching:
                AntiRadarSystem system = AntiRadarSystem.getInstance();
                int satellitesInFixCount = system.getLocationManager().getSatellitesInFixCount();
                return String.format(context.getResources().getString(R.string.Getting_GPS_Data), satellitesInFixCount);
            case GpsSignalLowAccuracy:
                return context.getString(R.string.Low_GPS_accuracy);
            case GpsFound:
                return context.getString(R.string.gps_found_service_text);
            case NoGpsPermission:
                return context.getString(R.string.No_GPS_permission);
        }

        return null;
    }



    public boolean isDemo() {
        return state == State.DemoMode;
    }


    /**
     * True only while the database is loading or a fix is being searched for; low accuracy does
     * not count as waiting.
     */
    public boolean isWaiting() {
        switch (state) {
            case DbLoading:
            case GpsSearching:
                return true;
                default:
                    return false;
        }
    }

    public boolean isDBLoading() {
        return state == State.DbLoading;
    }


    /**
     * Decides whether the service notification shows an Activate button and whether the overlay
     * dialog drops its Cancel button.
     */
    public boolean isDeactivate() {
        switch (state) {
            case NotActive:
            case AutoGpsOff:
            case NoGpsPermission:
                return true;
            default:
                return false;
        }
    }
    /**
     * False for DbLoading, GpsSignalLowAccuracy, GpsDisabled, GpsOnlyNetworkEnabled, NoGpsSignal
     * and DemoMode.
     */
    public boolean isCouldRestartGPS() {
        switch (state) {
            case NotActive:
            case AutoGpsOff:
            case GpsSearching:
            case GpsFound:
            case NoGpsPermission:
                return true;
            default:
                return false;
        }
    }




    /**
     * The six inactive or no-signal states get the inactive icon; DbLoading, searching, low
     * accuracy, GpsFound and DemoMode get the launcher icon, so DemoMode looks active here
     * although its widget text says not active.
     */
    public int getAppIcon() {
        switch (state) {
            case NotActive:
            case NoGpsPermission:
            case GpsDisabled:
            case NoGpsSignal:
            case AutoGpsOff:
            case GpsOnlyNetworkEnabled:
                return R.drawable.app_icon_not_active;
            default:
                return R.mipmap.ic_launcher;
        }
    }

    /**
     * Same split as getAppIcon, applied to the status bar icon of the service notification.
     */
    public int getAppStatusBarIcon() {
        switch (state) {
            case NotActive:
            case NoGpsPermission:
            case GpsDisabled:
            case NoGpsSignal:
            case AutoGpsOff:
            case GpsOnlyNetworkEnabled:
                return R.drawable.app_icon_status_bar_not_active;
            default:
                return R.drawable.app_icon_status_bar;
        }
    }
}
