/*
 * Decides whether to open the navigator chosen in settings, and which one. onMainActivityStart
 * shows a delayed alert naming the app and launches it when the countdown ends. launchIfNeeded
 * launches at once. Both return early when the setting is 0. launch maps the stored code to one of
 * the package-launch methods.
 */
package com.draberel.antiradarbasemodule.logic.navigator_launch;

import android.app.Activity;
import android.content.Context;

import com.draberel.antiradarbasemodule.R;

public class NavigatorLauncher {
    /**
     * These are the codes stored in the preference. They start at 2.
     */
    public static final int GoogleMaps = 2;
    public static final int YandexNavigator = 3;
    public static final int MapsMe = 4;
    public static final int CityGuide = 5;
    public static final int Navitel = 6;

    public static void onMainActivityStart(final Activity activity) {
        if (!NavigatorLaunchSettings.isNavigatorLaunchEnabled()) {
            return;
        }

        String alertMessage = getAlertMessage(activity);
        DelayedActionAlert alert = new DelayedActionAlert(alertMessage);
        alert.show(activity, new DelayedActionAlert.Handler() {
            @Override
            public void onAction() {
                launch(activity);
            }

            @Override
            public void onCancel() {
                // ничего не делаем
            }
        });
    }

    public static void launchIfNeeded(Context context) {
        if (!NavigatorLaunchSettings.isNavigatorLaunchEnabled()) {
            return;
        }

        launch(context);
    }

    private static void launch(Context context) {
        int navigatorLaunchApplication = NavigatorLaunchSettings.getNavigatorLaunchApplication();
        // A code not listed here, such as 1, launches nothing.
        switch (navigatorLaunchApplication) {
            case GoogleMaps:
                NavigatorLaunchPackages.startGoogleMaps(context);
                break;
            case YandexNavigator:
                NavigatorLaunchPackages.startYandexNavigator(context);
                break;
            case MapsMe:
                NavigatorLaunchPackages.startMapsMe(context);
                break;
            case CityGuide:
                NavigatorLaunchPackages.startCityGuide(context);
                break;
            case Navitel:
                NavigatorLaunchPackages.startNavitel(context);
                break;
        }
    }

    private static String getAlertMessage(Context context) {
        int navigatorLaunchApplication = NavigatorLaunchSettings.getNavigatorLaunchApplication();

        String applicationTitle = getApplicationTitle(context, navigatorLaunchApplication);

        // The message resource is a format string, and its placeholder receives the app title.
        return String.format(
                context.getString(R.string.navigator_launching),
                applicationTitle);
    }

    private static String getApplicationTitle(Context context, int navigatorLaunchApplication) {
        String titles[] = context.getResources().getStringArray(R.array.pref_navigator_launch_application_titles);
        // The titles array is indexed by code minus one. So GoogleMaps (2) reads titles[1], and
        // the first entry of the array lines up with code 1.
        return titles[navigatorLaunchApplication - 1];
    }
}
