package com.draberel.antiradarbasemodule.logic.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.logic.common.settings.SettingsTools;

/**
 * Opens the user's mail app with a message to support. The subject is the theme; the text starts
 * with the app and device info. With attachLogs the settings dump and the current log are added
 * to the text.
 */
public class FeedbackEmail {

    public static void createEmail(Activity activity, String theme, boolean attachLogs) {
        if (activity == null) {
            return;
        }

        StringBuilder text = new StringBuilder("\n\n");
        String appInfo = Config.getInstance().getAppInfo();
        if (appInfo != null) {
            text.append(appInfo).append('\n');
        }
        if (attachLogs) {
            String settingsText = new SettingsTools(activity).toText();
            if (settingsText != null) {
                text.append("\n").append(settingsText);
            }
            text.append("\n").append(LogWriter.getInstance().getCurrentLog());
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Config.SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { Config.SUPPORT_EMAIL });
        intent.putExtra(Intent.EXTRA_SUBJECT, theme);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());

        try {
            activity.startActivity(Intent.createChooser(intent, theme));
        } catch (ActivityNotFoundException e) {
            LogWriter.logException(e);
        }
    }
}
