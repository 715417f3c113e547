/*
 * Provides a home-screen widget whose image shows whether the AntiRadarSystem service is running
 * and whose tap toggles it. Each update builds RemoteViews for every widget id, attaches a click
 * broadcast carrying WIDGET_CLICK_ACTION back to this provider, and picks the active or inactive
 * image. onReceive catches that broadcast and either exits the system or opens the main activity
 * to start the service. updateWidget refreshes every placed instance of this provider.
 */
package com.draberel.antiradarbasemodule.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;

public class Widget extends AppWidgetProvider
{
    /**
     * The click action is distinct from widget_notext's, so each provider reacts only to its own
     * taps.
     */
    public static final String WIDGET_CLICK_ACTION = "com.draberel.antiradarbasemodule.ui.common.widget.CLICK";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidgetWithIds(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);

        // Only the click broadcast toggles the service; the superclass call handles the standard
        // widget broadcasts first.
        if (intent.getAction().equals(WIDGET_CLICK_ACTION))
        {
            toggleBackgroundMode();
        }
    }

    public static void updateWidget(Context context)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Finds every placed instance of this provider by its component name.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), Widget.class.getName()));
        updateWidgetWithIds(context, appWidgetManager, appWidgetIds);
    }

    private static void updateWidgetWithIds(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds)
        {
            Intent intent = new Intent(context, Widget.class);
            intent.setAction(WIDGET_CLICK_ACTION);

            PendingIntent pendingIntent;

            // FLAG_IMMUTABLE is used from API 23; older versions pass no flags. Request code 0
            // with the same intent gives all instances one shared PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setOnClickPendingIntent(R.id.widgetView, pendingIntent);

            // The image reflects the service state only as of this update.
            int drawableId = R.drawable.widget_notext_not_active;

            if (AntiRadarSystem.getInstance().isServiceRunning())
                drawableId = R.drawable.widget_notext_active;

            views.setImageViewResource(R.id.imageViewWidget, drawableId);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Toggling does not redraw the widget; the image changes only when an update runs.
     */
    private void toggleBackgroundMode()
    {
        if (AntiRadarSystem.getInstance().isServiceRunning())
        {
            AntiRadarSystem.getInstance().exit();
        }
        else
        {
            AntiRadarSystem.getInstance().showEmptyMainActivityWithStartingService();
        }
    }
}
