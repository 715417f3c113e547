/*
 * Shows toasts one at a time on the main thread, spacing them so that a new toast does not replace
 * one still on screen. showToast posts a Runnable to a ToastHandler on the main looper. The
 * handler catches that post in dispatchMessage, queues the Runnable, and drives a self-repeating
 * delayed message that takes one queued Runnable every three seconds to build, style and show its
 * toast.
 */
package com.draberel.antiradarbasemodule.logic.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draberel.antiradarbasemodule.R;

import java.util.ArrayDeque;
import java.util.Queue;

public class ToastQueued {

    private final Context context;
    private ToastHandler handler;
    private Toast toast;

    public ToastQueued(Context appContext) {
        this.context = appContext;
        handler = new ToastHandler(Looper.getMainLooper());
    }

    public void showToast(final String text, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This runs on the main looper, so the toast field is only written from that
                // thread.
                ToastQueued.this.toast = Toast.makeText(ToastQueued.this.context, text, duration);
                initToast(toast);
                ToastQueued.this.toast.show();
            }
        });
    }

    public void showToast(final String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Restyles the default toast view. Any failure here, such as a null view or a missing message
     * TextView, is caught and printed, and the toast is still shown unstyled.
     */
    private void initToast(Toast toast) {
        try {
            View view = toast.getView();
            TextView text = (TextView) view.findViewById(android.R.id.message);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes raw pixels, so this is 16 px on every screen, while setTextSize(16)
            // below is in scaled sp.
            int margin = 16;
            params.setMargins(margin, margin, margin, margin);
            text.setLayoutParams(params);
            text.setPadding(1, 1, 1, 1);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            text.setTextSize(16);
            view.setBackgroundResource(R.drawable.toast);

            toast.setGravity(Gravity.CENTER, 0, 0);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private class ToastHandler extends Handler {

        final int DELAY = 3000;
        final int DELAY_MSG = 1;

        final Queue<Runnable> pendingRunnables = new ArrayDeque<>();

        ToastHandler(Looper looper) {
            super(looper);
        }

        /**
         * dispatchMessage is overridden instead of handleMessage, so posted Runnables are not run
         * at once: their callback is taken from the message and queued.
         */
        @Override
        public void dispatchMessage(Message msg) {

            // For example, three quick posts show their toasts at 0 s, 3 s and 6 s. After the last
            // toast, one more timer fires at 9 s, finds the queue empty, and ends the chain
            // without rescheduling.
            if (msg.what == DELAY_MSG) {
                Runnable next = pendingRunnables.poll();

                if (next != null) {
                    next.run(); // this will show next Toast
                    sendEmptyMessageDelayed(DELAY_MSG, DELAY);
                }
            } else {
                Runnable request = msg.getCallback();
                pendingRunnables.add(request);

                // The hasMessages check keeps a second timer chain from starting while one is
                // pending. A post made during that pending delay waits for the timer, and a post
                // made after the chain has ended shows immediately.
                if (!hasMessages(DELAY_MSG)) {
                    sendEmptyMessage(DELAY_MSG);
                }
            }
        }
    }
}
