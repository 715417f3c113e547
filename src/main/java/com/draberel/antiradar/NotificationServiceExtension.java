/*
 * Intercepts each incoming remote push, copies it into a mutable notification whose builder is
 * tinted with the app's primary color, and completes the event with that copy so the tinted
 * version is what gets displayed.
 */
package com.draberel.antiradar;

import android.content.Context;

import com.onesignal.OSMutableNotification;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {
    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
        OSNotification notification = notificationReceivedEvent.getNotification();
        OSMutableNotification mutableNotification = notification.mutableCopy();
        mutableNotification.setExtender(builder ->
                builder.setColor(context.getResources().getColor(R.color.colorPrimary)));

        notificationReceivedEvent.complete(mutableNotification);
    }
}
