// Stand-in for Fabric (the crash-report service cannot be reached from here): starting the kits
// only notes them in the Android log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "with " + kit.getClass().getName());
        }
    }
}
