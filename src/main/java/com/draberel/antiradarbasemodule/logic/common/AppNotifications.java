/*
 * Builds the app's notifications and posts the automatic GPS shutdown alert, routing every
 * notification through createNotification, which turns a NotificationSettings bundle into a
 * NotificationCompat notification. On Android O and later, initialize must run before anything is
 * posted, because createNotification only names the two channel ids that initialize creates. The
 * service notification's text, icons and whether an Activate button appears all follow the shared
 * AppState. createServiceNotification only returns its notification, while
 * sendAutoGpsOffNotification builds and posts its own. Tapping any notification opens
 * MainActivity, and the Exit and Activate buttons broadcast to NotificationButtonsReceiver.
 */
package com.draberel.antiradarbasemodule.logic.common;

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
import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.common.broadcast_receiver.NotificationButtonsReceiver;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;
import com.draberel.antiradarbasemodule.ui.views.tools.ViewTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and posts the app's notifications, on channels whose ids are derived from the
 * package id.
 */
public class AppNotifications
{
    /**
     * Serves as the notification id and as the request code of its content PendingIntent; it
     * differs from AUTO_GPS_OFF_ID, so the two notifications do not replace each other.
     */
    public static final int SERVICE_ID = 1;
    private static final int AUTO_GPS_OFF_ID = 2;

    /**
     * User-visible name shared by both channels; only their ids and importance tell them apart.
     */
    private static final String channelName = "Antiradar M";
    /**
     * Set after the first initialize call on any API level, so later calls skip channel creation.
     */
    private static boolean initialized = false;


    /**
     * Channel id for notifications without sound; for package "a.b" it is "a.b.common".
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
        if (!initialized) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = notificationsChannelName(context);
                // On Android O and later the channel's importance governs, so the builder's high
                // priority takes effect only on older versions, and a sound needs the alerts channel.
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(id, channelName, importance);
                channel.setLightColor(Color.BLUE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);

                // Second channel at default importance, the one createNotification picks whenever
                // the settings carry a sound.
                NotificationChannel alertsChannel = new NotificationChannel(alertsChannelName(context),
                        channelName, NotificationManager.IMPORTANCE_DEFAULT);
                alertsChannel.setLightColor(Color.BLUE);
                alertsChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(alertsChannel);
            }
        }

        // Set outside the version check, so on older Android the first call simply marks the work
        // as done.
        initialized = true;
    }


    /**
     * Returns the notification without posting it; the caller decides how to show it under
     * SERVICE_ID. Text, large icon and status bar icon are read from the current AppState, so
     * rebuilding after a state change picks up the new values.
     */
    public static Notification createServiceNotification(Context context) {

        AntiRadarSystem system = AntiRadarSystem.getInstance();
        AppState state = system.getAppState();
        String contentText = state.getServiceText();
        int smallIcon = state.getAppStatusBarIcon();

        // Actions are added in order, so Activate, when present, comes before Exit; Activate
        // appears only while isDeactivate() is true (NotActive, AutoGpsOff or NoGpsPermission).
        List<NotificationAction> actions = new ArrayList<>();
        if (state.isDeactivate()) {
            NotificationAction action = new NotificationAction(
                    R.drawable.pref_start_app,
                    context.getString(R.string.action_activate),
                    createActionActivatePendingIntent(context)
                    );
            actions.add(action);
        }

        NotificationAction action = new NotificationAction(
                R.drawable.pref_exit,
                context.getString(R.string.action_exit),
                createActionExitPendingIntent(context)
        );
        actions.add(action);

        // A running recording overrides the state's status bar icon, checked only on Lollipop and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (system.getRecorder().isRecording()) {
                smallIcon = R.drawable.icon_video;
            }
        }

        // getServiceText returns null for NotActive and DemoMode, and createNotification then
        // leaves the content text unset.
        NotificationSettings settings = new NotificationSettings(SERVICE_ID, contentText, state.getAppIcon(), smallIcon);
        settings.actions = actions;

        return AppNotifications.createNotification(context, settings);
    }



    /**
     * The sound sends this notification to the alerts channel, and auto-cancel dismisses it when
     * tapped.
     */
    private static Notification createAutoGpsOffNotification(Context context) {
        NotificationSettings settings = new NotificationSettings(
                AUTO_GPS_OFF_ID,
                context.getString(R.string.Auto_GPS_off_notification),
                R.mipmap.ic_launcher,
                R.drawable.app_icon_status_bar
                );
        settings.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        settings.autoCancel = true;
        return AppNotifications.createNotification(context, settings);
    }

    /**
     * Wakes the display before posting, so the wake-up happens even if posting fails; posting
     * again under AUTO_GPS_OFF_ID replaces an earlier copy instead of stacking.
     */
    public static void sendAutoGpsOffNotification(Context context) {
        AntiRadarSystem system = AntiRadarSystem.getInstance();
        system.getDisplay().wakeUp();
        AppNotifications.sendNotification(context, AppNotifications.createAutoGpsOffNotification(context), AUTO_GPS_OFF_ID);
    }


    /**
     * Exceptions are logged and swallowed, so callers get no sign that the notification was not
     * shown.
     */
    private static void sendNotification(Context context, Notification notification, int notificationId) {
        try {
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notificationId, notification);
        }
        catch (Exception e)
        {
            LogWriter.logException(e);
        }

    }



    /**
     * Every notification gets the app name as title and a tap intent for MainActivity keyed by its
     * own id.
     */
    private static Notification createNotification(Context context, NotificationSettings settings) {

        PendingIntent pendingIntent = createMainActivityPendingIntent(context, settings.id);
        Bitmap largeIconBitmap = ViewTools.bitmapFromDrawableResource(context, settings.largeIcon);
        // The channel is chosen for each notification, so one without a sound never lands on the
        // alerts channel and one with a sound never lands on the common channel.
        String channelName = settings.sound != null ? alertsChannelName(context) : notificationsChannelName(context);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelName)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setLargeIcon(largeIconBitmap)
                .setAutoCancel(settings.autoCancel);

        if (settings.sound != null) {
            mBuilder.setSound(settings.sound);
        }

        // Zero means no icon was given, so the builder's small icon is left unset.
        if (settings.smallIcon != 0) {
            mBuilder.setSmallIcon(settings.smallIcon);
        }

        if (settings.contentText != null) {
            mBuilder.setContentText(settings.contentText);
        }

        if (settings.actions != null) {
            for (NotificationAction action : settings.actions) {
                mBuilder.addAction(action.image, action.title, action.pendingIntent);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        return mBuilder.build();
    }


    /**
     * The notification id doubles as the request code, so each id keeps its own PendingIntent,
     * which FLAG_UPDATE_CURRENT refreshes instead of duplicating. MAIN plus LAUNCHER matches a
     * home-screen launch, and NEW_TASK is needed because the context may not be an activity.
     */
    private static PendingIntent createMainActivityPendingIntent(Context context, int id) {
        Intent showTaskIntent = new Intent(context, MainActivity.class);
        showTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showTaskIntent.setAction(Intent.ACTION_MAIN);
        showTaskIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return PendingIntent.getActivity(
                context,
                id,
                showTaskIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }





    /**
     * Exit and Activate both use request code 0 but have different actions, so the system keeps
     * them as separate PendingIntents.
     */
    private static PendingIntent createActionExitPendingIntent(Context context) {
        Intent intent = new Intent("com.draberel.antiradarbasemodule.APP_EXIT_ACTION");
        intent.setClass(context, NotificationButtonsReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
    private static PendingIntent createActionActivatePendingIntent(Context context) {
        Intent intent = new Intent("com.draberel.antiradarbasemodule.APP_ACTIVATE_ACTION");
        intent.setClass(context, NotificationButtonsReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }




    /**
     * Options read by createNotification: a null sound selects the common channel, a zero
     * smallIcon skips the small icon, and a null contentText or actions list is left out.
     */
    static class NotificationSettings
    {
        private int id;
        private String contentText;
        private int largeIcon;
        private int smallIcon;
        private Uri sound;
        boolean autoCancel = false;
        /**
         * Null means no buttons; the list order is the button order.
         */
        List<NotificationAction> actions;


        NotificationSettings(int id, String contentText, int largeIconResourseId, int smallIcon) {
            this.id = id;
            this.contentText = contentText;
            this.largeIcon = largeIconResourseId;
            this.smallIcon = smallIcon;
        }
    }


    /**
     * One notification button: a drawable resource id, a label and the broadcast it fires.
     */
    static class NotificationAction
    {
        private int image;
        private String title;
        private PendingIntent pendingIntent;

        NotificationAction(int image, String title, PendingIntent pendingIntent) {
            this.image = image;
            this.title = title;
            this.pendingIntent = pendingIntent;
        }
    }
}
