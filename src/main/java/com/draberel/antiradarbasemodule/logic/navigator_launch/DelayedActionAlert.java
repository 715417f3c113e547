/*
 * Shows a non-cancelable alert whose single Cancel button counts down once per second, and runs an
 * action when the count reaches zero. show stores the handler, sets the count from the interval,
 * builds the dialog and then starts a Timer. Each timer tick hops to the UI thread, where
 * handleTick either updates the button label or dismisses the dialog and calls onAction. Pressing
 * Cancel stops the timer before calling onCancel, so no later tick can fire the action. The timer
 * field is the "still running" flag that every tick checks.
 */
package com.draberel.antiradarbasemodule.logic.navigator_launch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Timer;
import java.util.TimerTask;

class DelayedActionAlert {
    private Handler handler;

    interface Handler {
        void onAction();
        void onCancel();
    }

    private long timeInterval;
    private String message;
    private AlertDialog dialog;
    private int tickCounter;

    private Timer timer;

    DelayedActionAlert(String message) {
        this(message, 5000L);
    }

    DelayedActionAlert(String message, long timeInterval) {
        this.message = message;
        this.timeInterval = timeInterval;
    }

    void show(Activity activity, Handler delegate) {
        this.handler = delegate;
        // Whole seconds of countdown. The default 5000 ms gives 5, so the label starts at "(5)"
        // and the action fires on the fifth tick.
        tickCounter = (int)this.timeInterval / 1000;

        showUnderlying(activity);
        startTimer(activity);
    }

    private void cancel() {
        stopTimer();
        if (handler != null) {
            handler.onCancel();
        }
    }

    private void showUnderlying(Context context) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        builder.setMessage(message);
        // Back-button dismissal is disabled, so the only ways out are the Cancel button or the end
        // of the countdown.
        builder.setCancelable(false);

        builder.setNegativeButton(getCancelButtonTitleWithTickCounter(context),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    private String getCancelButtonTitleWithTickCounter(Context context) {
        return context.getString(android.R.string.cancel) + " (" + tickCounter + ")";
    }

    private void handleTick() {
        // A tick already queued on the UI thread can still run after Cancel. The null timer makes
        // that tick return instead of firing the action.
        if (timer == null) {
            return;
        }
        tickCounter--;
        if (tickCounter == 0) {
            stopTimer();
            dialog.dismiss();
            if (handler != null) {
                handler.onAction();
            }

        } else {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(
                    getCancelButtonTitleWithTickCounter(dialog.getContext()));
        }
    }

    private void startTimer(final Activity activity) {
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                activity.runOnUiThread(new Runnable() {

                    public void run() {
                        // Counting stops if the activity is closing, so neither the dialog nor the
                        // handler is touched afterwards.
                        if (activity.isFinishing()) {
                            stopTimer();
                            return;
                        }
                        handleTick();
                    }
                });
            }
        };
        // The first tick comes after one second and then one every second. TimerTask runs on a
        // background thread, which is why each tick goes through runOnUiThread.
        timer.scheduleAtFixedRate(timerTask, 1000L, 1000L);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
