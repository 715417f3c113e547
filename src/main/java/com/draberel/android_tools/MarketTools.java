/*
 * Opens a package's store listing through a market: URI. When no activity handles that scheme, it
 * falls back to UrlTools.openUri with the store's web address for the same package id.
 */
package com.draberel.android_tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketTools {

    /**
     * Opens the app's store page, or its web page when no store app is installed.
     */
    public static void openAppPageInPlayStore(Context context, String packageId) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId));
        // NEW_TASK lets this start from a context that is not an activity, such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UrlTools.openUri(context, Uri.parse("https://play.google.com/store/apps/details?id=" + packageId));
        }
    }
}
