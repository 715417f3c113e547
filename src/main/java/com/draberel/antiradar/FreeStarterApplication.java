/*
 * Sets up the free build at process start: it installs the in-app purchase scheme into the
 * limitation manager, configures OneSignal push handling, and subscribes to two NotificationCenter
 * events. Each time either event fires, update sends a premiumAccount tag that reflects whether a
 * purchase is active, so push targeting follows purchase state. Opening a push whose additional
 * data has DiscountActionNotification set to "true" (in any case) restarts the main screen if the
 * app is in the background, then shows the limitations description.
 */
package com.draberel.antiradar;

import android.content.Context;
import android.content.Intent;

import com.draberel.antiradar.in_app_scheme.InAppPurchaseScheme;
import com.draberel.antiradar.logic.common.Foreground;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.system.AntiRadarSystem;
import com.draberel.antiradar.logic.system.StarterApplication;
import com.draberel.antiradar.ui.main.map.MapMainActivity;
import com.draberel.antiradar.ui.main.radar.MainActivity;
import com.onesignal.OneSignal;

import java.util.Observable;
import java.util.Observer;

public class FreeStarterApplication extends StarterApplication implements Observer {
    private static final String ONE_SIGNAL_APP_ID = "ONESIGNAL_APP_ID_PLACEHOLDER";
    private static final String PUSH_NOTIFICATION_DISCOUNT_DATA_KEY = "DiscountActionNotification";
    private static final String PUSH_NOTIFICATION_TAG_KEY_PREMIUM = "premiumAccount";

    @Override
    public void onCreate() {
        super.onCreate();
        AntiRadarSystem.getLimitationManager().initializeScheme(new InAppPurchaseScheme(this));

        // One signal
        try {
            OneSignal.initWithContext(this);
            OneSignal.setAppId(ONE_SIGNAL_APP_ID);
            OneSignal.setNotificationOpenedHandler(result -> {
                try {
                    // If the data or the key is missing, the exception is caught and logged, so
                    // pushes that are not discount pushes do nothing.
                    if (result.getNotification().getAdditionalData()
                            .getString(PUSH_NOTIFICATION_DISCOUNT_DATA_KEY).toLowerCase().equals("true")) {
                        discountPushNotificationDidTouchHandler();
                    }
                } catch (Exception e) {
                    LogWriter.logException(e);
                }
            });
        } catch (Exception e) {
            LogWriter.logException(e);
        }

        NotificationCenter.getInstance().addObserver("LimitationManagerDidCheck", this);
        NotificationCenter.getInstance().addObserver("PurchaseSchemeStatusDidChange", this);
    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    @Override
    public void update(Observable o, Object arg) {
        // The tag defaults to "false" and is sent for every notification received; it becomes
        // "true" only for the two subscribed events while a purchase is active.
        String purchaseStatus = "false";
        switch (NotificationCenter.getInstance().getNotificationNameFromObservable(o)) {
            case "LimitationManagerDidCheck":
            case "PurchaseSchemeStatusDidChange":
                if (AntiRadarSystem.getLimitationManager().isPurchaseActive()) {
                    purchaseStatus = "true";
                }
                break;
        }

        OneSignal.sendTag(PUSH_NOTIFICATION_TAG_KEY_PREMIUM, purchaseStatus);
    }

    private void discountPushNotificationDidTouchHandler() {
        // This runs only when the app is in the background. It re-initialises the system and opens
        // the radar or map screen, depending on the settings. NEW_TASK is needed because the start
        // comes from the application context, and CLEAR_TASK drops any old activities.
        if (!Foreground.get().isForeground()) {
            AntiRadarSystem.getInstance().init();
            Intent intent;
            if (!AntiRadarSystem.getInstance().getSettings().isMapMode()) {
                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(this, MapMainActivity.class);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
        }

        // Runs in both cases, so the upgrade description is shown over whichever screen is
        // visible.
        this.showUpgradeActivity();
    }

    private void showUpgradeActivity() {
        AntiRadarSystem.getLimitationManager().showLimitationsDescription(this);
    }
}
