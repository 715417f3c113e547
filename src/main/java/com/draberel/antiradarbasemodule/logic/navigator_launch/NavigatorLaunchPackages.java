/*
 * Opens a navigation app by its package name, or shows its store page when the app can't be
 * launched. Each public method passes one fixed package name to start.
 */
package com.draberel.antiradarbasemodule.logic.navigator_launch;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class NavigatorLaunchPackages {
    static void startGoogleMaps(Context context) {
        start(context, "com.google.android.apps.maps");
    }

    static void startYandexNavigator(Context context) {
        start(context, "ru.yandex.yandexnavi");
    }

    static void startMapsMe(Context context) {
        start(context, "com.mapswithme.maps.pro");
    }

    static void startCityGuide(Context context) {
        start(context, "cityguide.probki.net");
    }

    static void startNavitel(Context context) {
        start(context, "com.navitel");
    }

    private static void start(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A null launch intent means the package is not installed or has no launcher activity. In
        // that case the user is sent to the store page instead.
        if (intent == null) {
            viewInMarket(context, packageName);
        } else {
            context.startActivity(intent);
        }
    }

    private static void viewInMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        // If no app on the device handles market: URIs, the request is dropped and nothing opens.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No app can handle market: URIs on this device.
        }
    }
}
