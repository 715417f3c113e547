/*
 * Provides a second home-screen widget, built on the widget_notext layout, that shows and toggles
 * the running state of the AntiRadarSystem service. Updates walk every placed instance, bind a
 * click broadcast with this provider's own WIDGET_CLICK_ACTION, and set the active or inactive
 * image from isServiceRunning. A received click either exits the system or opens the main activity
 * so the service starts. updateWidget refreshes all instances of this provider.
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

public class widget_notext extends AppWidgetProvider
{
    /**
     * This action string differs from Widget's, so a tap on one provider's widget is not handled
     * as a click by the other.
     */
    public static final String WIDGET_CLICK_ACTION = "com.draberel.antiradarbasemodule.ui.widget_notext.CLICK";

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

        // Only this provider's click action triggers the toggle; the superclass call still handles
        // the standard widget broadcasts.
        if (intent.getAction().equals(WIDGET_CLICK_ACTION))
        {
            toggleBackgroundMode();
        }
    }

    public static void updateWidget(Context context)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The component name limits the lookup to instances of this provider.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), widget_notext.class.getName()));
        updateWidgetWithIds(context, appWidgetManager, appWidgetIds);
    }

    private static void updateWidgetWithIds(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds)
        {
            Intent intent = new Intent(context, widget_notext.class);
            intent.setAction(WIDGET_CLICK_ACTION);

            PendingIntent pendingIntent;

            // FLAG_IMMUTABLE is used from API 23, and earlier versions pass no flags. Because
            // every instance uses request code 0 and an equal intent, they share one
            // PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_notext);
            views.setOnClickPendingIntent(R.id.widgetViewNoText, pendingIntent);

            // The inactive image is the default; it is swapped only when the service is running at
            // update time.
            int drawableId = R.drawable.widget_notext_not_active;

            if (AntiRadarSystem.getInstance().isServiceRunning())
                drawableId = R.drawable.widget_notext_active;

            views.setImageViewResource(R.id.imageViewWidgetNoText, drawableId);

            AntiRadarSystem.getInstance().getAppState().getWidgetText();

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * The widget image is not refreshed here; it changes only on the next update.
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
