/*
 * Wraps a single process-wide ScheduledThreadPoolExecutor behind static helpers. The helpers run a
 * task once after a delay, repeatedly at a fixed rate, or as soon as a pool thread is free, and
 * each returns a ScheduledResult handle for cancelling it. initialize() must run before any helper
 * is used, because every helper goes through getInstance(), which throws until then.
 */
package com.draberel.antiradarbasemodule.logic.common;

import android.os.Build;

import com.draberel.antiradarbasemodule.logic.LowPriorityThreadFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduledExecutor {

    private static ScheduledExecutor sInstance;

    private ScheduledThreadPoolExecutor mExecutor;

    /**
     * Throws IllegalStateException instead of creating the instance lazily, so a missing
     * initialize() call surfaces at the first use.
     */
    public static ScheduledExecutor getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Must initialize SerialExecutor with initialize() before using getInstance()");
        }
        return sInstance;
    }

    /**
     * Each call builds a fresh pool and replaces the stored instance.
     */
    public static void initialize() {
        sInstance = new ScheduledExecutor();
    }

    private ScheduledExecutor() {
        // The pool gets twice the processor count, capped at 8: 2 cores give 4 threads, and 6
        // cores would give 12 but are held to 8.
        int corePoolSize = Math.min(8, 2 * Runtime.getRuntime().availableProcessors());

        mExecutor = new ScheduledThreadPoolExecutor(
                corePoolSize,
                new LowPriorityThreadFactory()
        );

        // setRemoveOnCancelPolicy exists only from API 21. With it, cancelled tasks leave the
        // queue at once instead of waiting out their delay; on older versions purge() clears them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mExecutor.setRemoveOnCancelPolicy(true);
        }
    }

    public static ScheduledResult schedule(Runnable runnable, long delay) {
        ScheduledResult result = new ScheduledResult(
                getInstance().mExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS));
        return result;
    }

    /**
     * Delay and period are in milliseconds, and the period counts from each run's scheduled start
     * rather than from its end.
     */
    public static ScheduledResult schedule(Runnable runnable, long delay, long period) {
        ScheduledResult result = new ScheduledResult(
                getInstance().mExecutor.scheduleAtFixedRate(runnable, delay, period, TimeUnit.MILLISECONDS));
        return result;
    }

    /**
     * A zero delay queues the task to run as soon as a pool thread is free.
     */
    public static ScheduledResult submit(Runnable runnable) {
        return schedule(runnable, 0);
    }

    public static void purge() {
        getInstance().mExecutor.purge();
    }
}
