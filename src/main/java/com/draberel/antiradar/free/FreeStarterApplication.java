/*
 * Starts the free app: it sets up crash reporting, runs the base application startup, and
 * configures OneSignal push so that opening a push marked as a discount offer leads to the upgrade
 * screen. It also listens for two NotificationCenter events about purchase state and copies the
 * resulting premium status into a OneSignal tag, so pushes can be targeted by account type. If a
 * discount push is opened while the app is in the background, it first rebuilds the system and
 * opens the main screen. It then reloads the purchase scheme and upgrade status before showing the
 * upgrade screen.
 */
package com.draberel.antiradar.free;

import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.StarterApplication;
import com.draberel.antiradarbasemodule.logic.common.Foreground;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.purchases.LimitationManager;
import com.draberel.antiradarbasemodule.logic.purchases.PurchaseSchemeManager;
import com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.UpgradeManager;
import com.draberel.antiradarbasemodule.ui.activity.UpgradeDescriptionActivity;
import com.draberel.antiradarbasemodule.ui.activity.main.MainActivity;
import com.draberel.antiradarbasemodule.ui.activity.map.MapMainActivity;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

public class FreeStarterApplication extends StarterApplication implements Observer {
    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    /**
     * Tag key sent to OneSignal with the string "true" or "false" after each purchase-state event.
     */
    private static final String PUSH_NOTIFICATION_TAG_KEY_PREMIUM = "premiumAccount";
    /**
     * Key in a push's additional data; its value, compared case-insensitively with "true", marks
     * the push as a discount notification.
     */
    private static final String PUSH_NOTIFICATION_DISCOUNT_DATA_KEY = "DiscountActionNotification";

    @Override
    public void onCreate() {
        // Crash reporting starts before super.onCreate(), so it is active while the base class
        // initializes.
        Fabric.with(this, new Crashlytics());

        super.onCreate();

        try {
            OneSignal.startInit(this).setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
                @Override
                public void notificationOpened(OSNotificationOpenResult result) {
                    try {
                        JSONObject data = result.notification.payload.additionalData;
                        // getString throws when the key is absent, and a push with no additional
                        // data fails on the null object. Both cases land in the catch below and
                        // are only logged, so ordinary pushes do nothing here.
                        String isDiscountNotification = data.getString(PUSH_NOTIFICATION_DISCOUNT_DATA_KEY);
                        if (isDiscountNotification.toLowerCase().equals("true")) {
                            discountPushNotificationDidTouchHandler();
                        }
                    }
                    catch (Exception e) {
                        LogWriter.logException(e);
                    }
                }
            }).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification).unsubscribeWhenNotificationsAreDisabled(true).init();
        }
        catch (Exception e) {
            LogWriter.logException(e);
        }

        // Both registrations feed update(), which resends the premium tag after each limitation
        // check or purchase-scheme change.
        NotificationCenter.getInstance().addObserver("LimitationManagerDidCheck", this);
        NotificationCenter.getInstance().addObserver("PurchaseSchemeManagerStatusDidChange", this);
    }

    @Override
    public void update(Observable observable, Object o) {
        String notificationName = NotificationCenter.getInstance().getNotificationNameFromObservable(observable);

        // Any path that sets nothing sends "false", for example a status-change event whose object
        // is neither manager type.
        String isPremiumStatus = "false";
        switch (notificationName) {
            case "PurchaseSchemeManagerStatusDidChange":
                if (o instanceof PurchaseSchemeManager) {
                    isPremiumStatus = ((PurchaseSchemeManager) o).isPurchaseActive() ? "true" : "false";
                }
                // If an object were both types, this later check would decide the value.
                if (o instanceof UpgradeManager) {
                    isPremiumStatus = ((UpgradeManager) o).isPremium() ? "true" : "false";
                }
                break;
            case "LimitationManagerDidCheck":
                isPremiumStatus = AntiRadarSystem.getInstance().getLimitationManager().isPurchaseActive() ? "true" : "false";
                break;
        }
        OneSignal.sendTag(PUSH_NOTIFICATION_TAG_KEY_PREMIUM, isPremiumStatus);
    }

    private void showUpgradeActivity() {
        Intent upgrageIntent = new Intent(this, UpgradeDescriptionActivity.class);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        upgrageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(upgrageIntent);
    }

    private void discountPushNotificationDidTouchHandler() {
        if (Foreground.get().isForeground()) {
            showUpgradeActivity();
        }
        else {
            // The background path initializes the system before reading settings, then picks the
            // map or standard main screen. It clears the task so that screen is the only one
            // beneath the upgrade screen.
            AntiRadarSystem.getInstance().init();
            Intent intent;
            if (AntiRadarSystem.getInstance().getSettings().isMapMode()) {
                intent = new Intent(this, MapMainActivity.class);
            }
            else {
                intent = new Intent(this, MainActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            final LimitationManager limitationManager = AntiRadarSystem.getInstance().getLimitationManager();
            // Loads the scheme, then checks the upgrade status, then activates the system and
            // shows the upgrade screen. Each step runs whatever the success flag of the one before
            // it.
            limitationManager.loadCurrentScheme(new OnCompletion() {
                @Override
                public void onCompletion(boolean success) {
                    limitationManager.getInAppPurchaseSchemeManager().getUpgradeManager().check(new OnCompletion() {
                        @Override
                        public void onCompletion(boolean success) {
                            AntiRadarSystem.getInstance().activateSystem();
                            showUpgradeActivity();
                        }
                    });
                }
            });
        }
    }
}
