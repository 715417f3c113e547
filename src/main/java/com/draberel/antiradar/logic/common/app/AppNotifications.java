/*
 * Builds the foreground service notification and an auto GPS-off alert, and posts the alert
 * through the system NotificationManager. initialize creates two channels once per process on
 * Android O and later, and createNotification routes each notification to one of them by whether
 * it carries a sound, so initialize has to run before anything is posted there. Both entry points
 * describe their content with a NotificationSettings value, which createNotification turns into a
 * NotificationCompat build with a launch intent, optional buttons and icons. The buttons send
 * broadcasts aimed explicitly at NotificationButtonsReceiver, while tapping the body opens
 * MainActivity.
 */
package com.draberel.antiradar.logic.common.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.draberel.android_tools.AppTools;
import com.draberel.antiradar.R;
import com.draberel.antiradar.logic.common.broadcast_receiver.NotificationButtonsReceiver;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.ui.core.tools.ViewTools;
import com.draberel.antiradar.ui.main.radar.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and posts the app's notifications, on channels whose ids are derived from the
 * package id.
 */
public class AppNotifications {
    /**
     * User-visible name shared by both channels; only the ids tell them apart.
     */
    private static final String channelName = "Antiradar M";

    /**
     * Set after the first initialize call, including below Android O where no channels are
     * created, so every later call returns at once.
     */
    private static boolean initialized = false;

    /**
     * Posting again with the same id replaces the shown notification instead of adding one; the
     * service id also becomes the request code of its launch intent.
     */
    public static final int SERVICE_ID = 1;
    private static final int AUTO_GPS_OFF_ID = 2;

    /**
     * Id of the quiet channel; for package "a.b" it is "a.b.common", and every notification
     * without a sound goes here.
     */
    private static String notificationsChannelName(Context context) {
        return AppTools.getAppPackageId(context) + ".common";
    }

    /**
     * Channel id for notifications that carry a sound; for package "a.b" it is "a.b.alerts".
     */
    private static String alertsChannelName(Context context) {
        return AppTools.getAppPackageId(context) + ".alerts";
    }

    public static void initialize(Context context) {
        if (initialized) {
            return;
        }

        // Channels exist only from Android O; below it nothing is created and the builder ignores
        // the channel id it is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = notificationsChannelName(context);
            // Low importance shows the notification without sound, which fits the persistent
            // service notification.
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW);

            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            // Default importance lets this channel play a sound; once a channel id exists,
            // creating it again does not change its importance.
            NotificationChannel alertsChannel = new NotificationChannel(alertsChannelName(context),
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            alertsChannel.setLightColor(Color.BLUE);
            alertsChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(alertsChannel);
        }

        initialized = true;
    }

    /**
     * Icon resource, label and broadcast for one notification button, copied into the builder by
     * createNotification.
     */
    static class NotificationAction {
        private final int image;
        private final String title;
        private final PendingIntent pendingIntent;

        NotificationAction(int image, String title, PendingIntent pendingIntent) {
            this.image = image;
            this.title = title;
            this.pendingIntent = pendingIntent;
        }
    }

    /**
     * Input for createNotification: a non-null sound selects the alerts channel, a zero small icon
     * or null text is left off the builder, and actions are added in list order.
     */
    static class NotificationSettings {
        private final int id;
        private final String contentText;
        private final int largeIcon;
        private final int smallIcon;
        List<NotificationAction> actions;
        boolean autoCancel = false;
        private Uri sound;

        NotificationSettings(int id, String contentText, int largeIcon, int smallIcon) {
            this.id = id;
            this.contentText = contentText;
            this.largeIcon = largeIcon;
            this.smallIcon = smallIcon;
        }
    }

    /**
     * Builds but does not post the service notification from the current app state; while the app
     * is deactivated it gets Activate then Exit, otherwise only Exit.
     */
    public static Notification createServiceNotification(Context context) {
        AppState appState = AntiRadarSystem.getInstance().getAppState();
        String actionExit = context.getString(R.string.action_exit);
        String actionActivate = context.getString(R.string.action_activate);
        String text = appState.getServiceText();

        List<NotificationAction> actions = new ArrayList<>();
        if (appState.isDeactivate()) {
            actions.add(new NotificationAction(R.drawable.pref_start_app, actionActivate, createActionActivatePendingIntent(context)));
        }
        actions.add(new NotificationAction(R.drawable.pref_exit, actionExit, createActionExitPendingIntent(context)));

        int smallIcon = appState.getAppStatusBarIcon();
        // While the recorder is running the status bar icon becomes the video icon, but only from
        // Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (AntiRadarSystem.getInstance().getRecorder().isRecording()) {
                smallIcon = R.drawable.icon_video;
            }
        }

        NotificationSettings settings = new NotificationSettings(AppNotifications.SERVICE_ID, text, appState.getAppIcon(), smallIcon);
        settings.actions = actions;

        return createNotification(context, settings);
    }

    /**
     * The default notification sound routes this one to the alerts channel, and auto-cancel
     * removes it when tapped.
     */
    private static Notification createAutoGpsOffNotification(Context context) {
        NotificationSettings settings = new NotificationSettings(AppNotifications.AUTO_GPS_OFF_ID,
                context.getString(R.string.Auto_GPS_off_notification), R.mipmap.ic_launcher, R.drawable.app_icon_status_bar);
        settings.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        settings.autoCancel = true;
        return createNotification(context, settings);
    }

    public static void sendAutoGpsOffNotification(Context context) {
        // The display is woken first, then the alert is posted under its own id, so it never
        // replaces the service notification.
        AntiRadarSystem.getInstance().getDisplay().wakeUp();
        Notification notification = createAutoGpsOffNotification(context);
        sendNotification(context, notification, AUTO_GPS_OFF_ID);
    }

    /**
     * Any failure from the manager is logged and swallowed, so callers see no exception and the
     * notification is simply not shown.
     */
    private static void sendNotification(Context context, Notification notification, int id) {
        try {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
        }
        catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    private static Notification createNotification(Context context, NotificationSettings settings) {
        // The notification id doubles as request code, so the service and GPS-off notifications
        // hold separate launch intents.
        PendingIntent launchAppPendingIntent = createMainActivityPendingIntent(context, settings.id);
        Bitmap largeIcon = ViewTools.bitmapFromDrawableResource(context, settings.largeIcon);

        // Example: the GPS-off settings carry a sound and go to "<package>.alerts"; the service
        // settings never set one and go to "<package>.common".
        String channelId = settings.sound != null ? alertsChannelName(context) : notificationsChannelName(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(launchAppPendingIntent)
                .setLargeIcon(largeIcon)
                .setAutoCancel(settings.autoCancel);

        if (settings.sound != null) {
            builder.setSound(settings.sound);
        }

        if (settings.smallIcon != 0) {
            builder.setSmallIcon(settings.smallIcon);
        }
        if (settings.contentText != null) {
            builder.setContentText(settings.contentText);
        }
        if (settings.actions != null) {
            for (NotificationAction action : settings.actions) {
                builder.addAction(action.image, action.title, action.pendingIntent);
            }
        }
        // Only takes effect below Android O; above that, the channel's importance applies.
        builder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH);

        return builder.build();
    }

    /**
     * Starts MainActivity as a launcher entry in a new task, which is required when starting an
     * activity from outside one. FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same
     * request code and intent, so each build hands out a fresh one; FLAG_IMMUTABLE is added only
     * from Android M, where it exists.
     */
    private static PendingIntent createMainActivityPendingIntent(Context context, int id) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    /**
     * Request code 0 is shared with the activate button, but the action strings differ, so the
     * system keeps the two PendingIntents apart; setClass makes the broadcast explicit.
     */
    private static PendingIntent createActionExitPendingIntent(Context context) {
        Intent intent = new Intent("com.draberel.antiradarbasemodule.APP_EXIT_ACTION");
        intent.setClass(context, NotificationButtonsReceiver.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            return PendingIntent.getBroadcast(context, 0, intent, 0);
        }
    }

    /**
     * Same form as the exit intent; its action string is the only thing separating the two
     * broadcasts.
     */
    private static PendingIntent createActionActivatePendingIntent(Context context) {
        Intent intent = new Intent("com.draberel.antiradarbasemodule.APP_ACTIVATE_ACTION");
        intent.setClass(context, NotificationButtonsReceiver.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            return PendingIntent.getBroadcast(context, 0, intent, 0);
        }
    }
}
