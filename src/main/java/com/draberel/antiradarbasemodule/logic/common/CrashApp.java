/*
 * Process-wide uncaught exception handler kept as one eagerly created instance. init must run
 * first: it loads the default shared preferences, remembers the default handler installed at that
 * moment and puts this object in its place. On a crash it saves a crashed flag, the exception
 * message and an incremented crash count. It then calls the optional app Handler and passes the
 * exception on to the remembered handler and to the one given through setSystemHandler. isCrashed
 * and resetCrashedFlag let the next launch notice the crash and acknowledge it.
 */
package com.draberel.antiradarbasemodule.logic.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CrashApp implements Thread.UncaughtExceptionHandler
{
    private static CrashApp ourInstance = new CrashApp();
    public static CrashApp getInstance()
    {
        return ourInstance;
    }


    private static final String CRASH_FLAG_KEY = "AppCrashed";
    private static final String CRASH_COUNT_KEY = "CountCrashes";
    private static final String CRASH_MESSAGE_KEY = "ThrowableMessage";


    /**
     * App-level crash callback; it receives the exception after the crash info has been saved.
     */
    public interface Handler
    {
        void onCrash(Throwable throwable);
    }




    private Context context;
    private SharedPreferences settings;

    private Thread.UncaughtExceptionHandler fabricHandler;
    private Thread.UncaughtExceptionHandler systemHandler;
    private Handler handler;
    private Throwable previousCrash;



    public void init(Context context) {
        this.context = context;
        this.settings = PreferenceManager.getDefaultSharedPreferences(context);
        this.fabricHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Reads the saved flag, so it reports a crash from an earlier process; it needs init first,
     * because settings is null before then.
     */
    public boolean isCrashed() {
        return settings.getBoolean(CRASH_FLAG_KEY, false);
    }

    /**
     * Clears only the flag; the stored count and message stay, so the count keeps growing across
     * crashes.
     */
    public void resetCrashedFlag() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(CRASH_FLAG_KEY, false).apply();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        LogWriter.log("CrashApp uncaughtException: " + ex.getMessage());

        // Saved before any handler runs, so the record exists even if a later handler ends the
        // process; a stored count of 2 becomes 3.
        saveCrashInfo(ex, getCountCrashes() + 1);

        // The app's own handler runs first, then the handler that was installed before init and the stored system handler.
        if (this.handler != null) {
            this.handler.onCrash(ex);
        }

        handleCrashWithSystemHandler(thread, ex);
    }


    /**
     * commit writes synchronously, unlike apply, so the values reach storage before the process
     * dies.
     */
    private void saveCrashInfo(Throwable ex, int value) {
        settings.edit()
                .putBoolean(CRASH_FLAG_KEY, true)
                .putString(CRASH_MESSAGE_KEY, ex.getMessage())
                .putInt(CRASH_COUNT_KEY, value)
                .commit();
    }

    private int getCountCrashes() {
        return settings.getInt(CRASH_COUNT_KEY, 0);
    }

    private boolean isSameCrash(Throwable ex1, Throwable ex2) {

        if (ex2 == null) { return false; }

        if (ex1.getClass() == ex2.getClass()) {
            StackTraceElement[] stInfo1 = ex1.getStackTrace();
            StackTraceElement[] stInfo2 = ex2.getStackTrace();
            if (stInfo1[0].equals(stInfo2[0])) {
                String message1 = ex1.getMessage();
                String message2 = ex2.getMessage();
                if (message1.equals(message2)) {
                    return true;
                }
            }
        }

        return false;
    }


    public void setPreviousCrash(Throwable previousCrash) {
        this.previousCrash = previousCrash;
    }

    public void setSystemHandler(Thread.UncaughtExceptionHandler systemHandler) {
        this.systemHandler = systemHandler;
    }


    /**
     * Each one is called only if it is set; the first is the handler that was the default when
     * init ran.
     */
    private void handleCrashWithSystemHandler(Thread t, Throwable ex)
    {
        if (this.fabricHandler != null) {
            this.fabricHandler.uncaughtException(t, ex);
        }

        if (this.systemHandler != null) {
            this.systemHandler.uncaughtException(t, ex);
        }
    }
}
