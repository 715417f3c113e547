/*
 * Application subclass that sets up process-wide services at startup in a fixed order: the
 * executor, crash capture, logging routed to Crashlytics, a restart-on-crash handler, foreground
 * tracking, and then the core system's preInit. It also installs MultiDex before onCreate and
 * unregisters session receivers on termination.
 */
package com.draberel.antiradarbasemodule.logic;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.draberel.android_tools.AppTools;
import com.draberel.antiradarbasemodule.logic.common.CrashApp;
import com.draberel.antiradarbasemodule.logic.common.Foreground;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.ScheduledExecutor;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;

public class StarterApplication extends Application {

    /**
     * Application context kept for static access; it is assigned only in the main process, so it
     * stays null in remote processes.
     */
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // Other processes of the app skip all initialization below.
        if (AppTools.isRemoteProcess(this)) {
            return;
        }

        StarterApplication.appContext = this.getApplicationContext();

        ScheduledExecutor.initialize();

        CrashApp.getInstance().init(this);

        // LogWriter must exist before its handlers are set; both handlers forward to Crashlytics.
        LogWriter.initialize();
        LogWriter.getInstance().setLogExceptionHandler(new LogWriter.LogExceptionHandler() {
            @Override
            public void onLogException(Throwable error) {
                Crashlytics.logException(error);
            }
        });

        LogWriter.getInstance().setLogHandler(new LogWriter.LogHandler() {
            @Override
            public void onLog(String message) {
                Crashlytics.log(message);
            }
        });

        CrashApp.getInstance().setHandler(new CrashApp.Handler() {
            @Override
            public void onCrash(final Throwable t) {

                // Restart path: an alarm relaunches MainActivity 100 ms later with the throwable
                // in its extras, and the process exits with status 2 so the alarm fires into a
                // fresh process; the flags start a new task and clear any old one.
                Intent intent = new Intent(StarterApplication.this, MainActivity.class);
                intent.putExtra("crash", true);
                intent.putExtra("exception", t);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(StarterApplication.this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

                AlarmManager mgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

                // Log
                LogWriter.log("Application crashed. Throwable: " + t.getMessage());
                Exception crashException = new Exception("App crashed");
                LogWriter.logException(crashException);
                // Logs are checked for storing before exit, since System.exit below ends the
                // process.
                LogWriter.getLogStorageManager().checkNeedToStoreLog();

                System.exit(2);
            }
        });

        // When CrashApp reports a crash, an exception is logged now that the logging handlers are
        // in place.
        if (CrashApp.getInstance().isCrashed()) {
            Exception crashException = new Exception("StarterApplication: App was crashed");
            LogWriter.logException(crashException);
        }

        Foreground.init(this);
        // Both transitions post the same notification with no payload, so observers must read the
        // visibility themselves.
        Foreground.get().addListener(new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                NotificationCenter.getInstance().postNotification("app_visible_did_change", null);
            }

            @Override
            public void onBecameBackground() {
                NotificationCenter.getInstance().postNotification("app_visible_did_change", null);
            }
        });

        AntiRadarSystem.getInstance().preInit(this);

        // Settings are read only after preInit; outside developer mode LogWriter is limited
        // through setLogExceptionHandlingOnly.
        if (!AntiRadarSystem.getInstance().getSettings().isDeveloperModeOn()) {
            LogWriter.setLogExceptionHandlingOnly(true);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here so secondary dex classes are available before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AntiRadarSystem.getInstance().getBroadcastService().unregisterSessionReceivers();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogWriter.log("onTrimMemory. Level: " + level);
    }
}
