// Stand-in for the JedAI activity SDK (not served; its activity recognition cannot run here).
// The device's activity events come in through deliverEvent: while started, each registered
// listener whose filter matches gets the event on the main thread.
package com.fenronor.jedai.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenronor.jedai.common.EventConfig;
import com.fenronor.jedai.common.JedAIEvent;
import com.fenronor.jedai.common.JedAIEventListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class JedAI {
    private static final String TAG = "JedAI";
    private static JedAI instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<JedAIEventListener, EventConfig> listeners = new LinkedHashMap<>();
    private boolean started;

    private JedAI() {
    }

    public static synchronized void setup(Context context) {
        if (instance == null) {
            instance = new JedAI();
        }
    }

    /** Null until setup has run. */
    public static synchronized JedAI getInstance() {
        return instance;
    }

    public synchronized void start() {
        started = true;
        Log.i(TAG, "start");
    }

    public synchronized void stop() {
        started = false;
        Log.i(TAG, "stop");
    }

    public synchronized void registerEvents(JedAIEventListener listener, EventConfig config) {
        listeners.put(listener, config);
    }

    public synchronized void unregisterEvents(JedAIEventListener listener) {
        listeners.remove(listener);
    }

    /** Not in the real API: an activity event of the device. Returns how many listeners get it. */
    public synchronized int deliverEvent(final JedAIEvent event) {
        if (!started) {
            return 0;
        }
        int count = 0;
        for (Map.Entry<JedAIEventListener, EventConfig> entry : listeners.entrySet()) {
            if (entry.getValue().matches(event)) {
                final JedAIEventListener listener = entry.getKey();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEvent(event);
                    }
                });
                count++;
            }
        }
        return count;
    }
}
