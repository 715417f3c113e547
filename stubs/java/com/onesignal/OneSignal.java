// Stand-in for the OneSignal 3 push SDK (its service cannot be reached from here). It keeps the
// init options and the tags the app sends, and lets a local caller deliver a notification open
// (deliverNotificationOpened) to the registered handler, as a tap on a push would.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal {
    private static final String TAG = "OneSignal";

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static class Builder {
        private NotificationOpenedHandler notificationOpenedHandler;
        private OSInFocusDisplayOption inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;
        private boolean unsubscribeWhenNotificationsAreDisabled;

        private Builder() {
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            notificationOpenedHandler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            inFocusDisplayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenNotificationsAreDisabled = set;
            return this;
        }

        public void init() {
            builder = this;
            Log.i(TAG, "init: inFocusDisplaying=" + inFocusDisplayOption
                    + " unsubscribeWhenNotificationsAreDisabled=" + unsubscribeWhenNotificationsAreDisabled);
        }
    }

    private static Builder builder;
    private static final JSONObject tags = new JSONObject();

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void sendTag(String key, String value) {
        try {
            synchronized (tags) {
                tags.put(key, value);
            }
            Log.i(TAG, "sendTag " + key + "=" + value);
        } catch (JSONException e) {
            Log.e(TAG, "sendTag failed", e);
        }
    }

    /** Not in the real API: the tags sent so far (a copy). */
    public static JSONObject getSentTags() {
        synchronized (tags) {
            try {
                return new JSONObject(tags.toString());
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    /**
     * Not in the real API: what the SDK does when the user taps a push that carries this
     * additional data. Returns false when init() has not run or no handler was set.
     */
    public static boolean deliverNotificationOpened(JSONObject additionalData) {
        if (builder == null || builder.notificationOpenedHandler == null) {
            return false;
        }
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.additionalData = additionalData;
        OSNotification notification = new OSNotification();
        notification.payload = payload;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        builder.notificationOpenedHandler.notificationOpened(result);
        return true;
    }
}
