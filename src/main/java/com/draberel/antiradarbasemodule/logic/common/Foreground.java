/*
 * Tracks whether any of the app's activities is visible, using the resume and pause callbacks that
 * init registers on the Application. A resume marks the app as foreground at once and cancels any
 * pending background check. A pause posts a delayed check on the main looper, which switches to
 * background only if no resume arrived in the meantime. Each listener is called inside its own
 * try, so one that throws does not stop the others.
 */
package com.draberel.antiradarbasemodule.logic.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether one of the app's activities is on screen. The app goes to the background only when
 * no activity resumes within CHECK_DELAY after a pause, so moving between activities is not
 * reported.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static final long CHECK_DELAY = 500;

    /**
     * Null until init runs; while it is, get() throws IllegalStateException.
     */
    private static Foreground instance;

    private boolean foreground = false;
    /**
     * Starts true, so the app counts as not resumed until the first onActivityResumed.
     */
    private boolean paused = true;
    /**
     * Bound to the main looper, so the delayed check runs on the thread that delivers the
     * lifecycle callbacks sharing foreground, paused and check.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners during a notification loop without
     * breaking the iteration.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Runnable check;

    public static Foreground init(Application application) {
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    public static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised, call init(Application) first");
        }
        return instance;
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isBackground() {
        return !foreground;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // Read before foreground is set, so listeners fire only on the background-to-foreground
        // change, not on every resume.
        boolean wasBackground = !foreground;
        foreground = true;

        // Cancelling the check posted by the previous pause keeps a switch between two activities
        // silent.
        if (check != null) {
            handler.removeCallbacks(check);
            check = null;
        }

        if (wasBackground) {
            for (Listener listener : listeners) {
                try {
                    listener.onBecameForeground();
                } catch (Exception e) {
                    LogWriter.logException(e);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        // A second pause before the check runs replaces the first timer, so only the latest pause
        // counts.
        if (check != null) {
            handler.removeCallbacks(check);
        }
        check = new Runnable() {
            @Override
            public void run() {
                check = null;
                // Both flags are tested again when the timer fires, so the change is reported
                // once, and only if no resume came during the delay.
                if (foreground && paused) {
                    foreground = false;
                    for (Listener listener : listeners) {
                        try {
                            listener.onBecameBackground();
                        } catch (Exception e) {
                            LogWriter.logException(e);
                        }
                    }
                }
            }
        };
        handler.postDelayed(check, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
