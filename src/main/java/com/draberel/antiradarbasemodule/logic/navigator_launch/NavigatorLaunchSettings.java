/*
 * Reads which navigator to open from the shared preferences. The choice is stored as a string
 * under ApplicationKey and parsed to an int. A missing value counts as 0, which means navigator
 * launching is turned off.
 */
package com.draberel.antiradarbasemodule.logic.navigator_launch;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;

public class NavigatorLaunchSettings {
    public static final String ApplicationKey = "com.draberel.AntiRadar.NavigatorLaunchApplication";

    static boolean isNavigatorLaunchEnabled() {
        return getNavigatorLaunchApplication() != 0;
    }

    static int getNavigatorLaunchApplication() {
        String navigatorLaunchApplicationString = AntiRadarSystem.getInstance().getSettings().
                getSharedPreferences().getString(
                        NavigatorLaunchSettings.ApplicationKey, null);
        if (navigatorLaunchApplicationString == null) {
            navigatorLaunchApplicationString = "0";
        }
        // A stored "3" yields 3.
        return Integer.valueOf(navigatorLaunchApplicationString);
    }
}
