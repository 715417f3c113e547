/*
 * JobIntentService that maps two intent actions to starting LoadTripsTask or LoadDbTask and
 * rebroadcasts each outcome as a MessageEvent on the default EventBus. onHandleWork runs off the
 * main thread, so it posts prebuilt runnables to a Handler, and the tasks are started from that
 * Handler's thread.
 */
package com.draberel.antiradarbasemodule.logic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.core.app.JobIntentService;

import com.draberel.antiradarbasemodule.logic.common.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class LoadService extends JobIntentService {

    private static final int JOB_ID = 1111;

    private Runnable loadTripsRunnable;
    private Runnable loadDbRunnable;

    /**
     * Queues work under the fixed JOB_ID; callers put the action in the intent.
     */
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LoadService.class, JOB_ID, work);
    }

    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * service, which is the main thread when Android creates it.
     */
    final Handler handler = new Handler();
    private void runOnUiThread (Runnable r) {
        handler.post(r);
    }

    public LoadService () {
        super();
        loadTripsRunnable = new Runnable() {
            @Override
            public void run() {
                // Codes 1 and 2 report trip loading success and failure.
                new LoadTripsTask(new LoadTripsTask.Callback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            EventBus.getDefault().post(new MessageEvent(1));
                        } else {
                            EventBus.getDefault().post(new MessageEvent(2));
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };

        loadDbRunnable = new Runnable() {
            @Override
            public void run() {
                // Codes 3 and 4 report database loading success and failure.
                new LoadDbTask(new LoadDbTask.Callback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            EventBus.getDefault().post(new MessageEvent(3));
                        } else {
                            EventBus.getDefault().post(new MessageEvent(4));
                        }

                        // The app is marked initialized after either outcome.
                        AntiRadarSystem.getInstance().setAppInitialized(true);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without an action are ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals("com.draberel.antiradarm.load_trips")) {
            loadTrips();
        }

        if (intent.getAction().equals("com.draberel.antiradarm.load_db")) {
            // onHandleWork returns right after posting, so the job can finish before the task
            // does.
            loadDb();
        }
    }

    private void loadTrips() {
        runOnUiThread(loadTripsRunnable);
    }

    private void loadDb() {
        runOnUiThread(loadDbRunnable);
    }
}
