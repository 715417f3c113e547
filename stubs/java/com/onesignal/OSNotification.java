// Stand-in for OneSignal 3's OSNotification (the push service cannot be reached from here).
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
