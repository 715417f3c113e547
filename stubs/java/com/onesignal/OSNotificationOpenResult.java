// Stand-in for OneSignal 3's OSNotificationOpenResult (the push service cannot be reached from here).
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
