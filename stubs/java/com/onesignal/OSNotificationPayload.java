// Stand-in for OneSignal 3's OSNotificationPayload (the push service cannot be reached from here).
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
