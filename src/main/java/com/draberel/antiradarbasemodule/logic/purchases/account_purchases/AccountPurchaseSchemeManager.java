/*
 * Layers a purchase made through a web account on top of another purchase scheme. A web purchase
 * alone makes the purchase active. If the purchase is also enabled for this device, it lifts
 * limitations; every other case is left to the wrapped scheme. prepare registers the device and
 * reports any in-app or paid-version purchase to the provider. It then reads the two account
 * flags, subscribes to three notifications and only after that prepares the wrapped scheme. Later
 * notifications re-read the flags, and a change in either flag is posted as a scheme status
 * change. Until prepare runs, both flags are false.
 */
package com.draberel.antiradarbasemodule.logic.purchases.account_purchases;

import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.common.Foreground;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.purchases.PurchaseSchemeManager;
import com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.UpgradeManager;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Observable;
import java.util.Observer;

/**
 * Применяет механизм покупки ядра при покупке аккаунта на сайте
 *  или платной версии.
 */
public class AccountPurchaseSchemeManager implements PurchaseSchemeManager,
        Observer {
    /**
     * Wrapped scheme, consulted whenever the account flags alone don't decide the answer.
     */
    private PurchaseSchemeManager baseSchemeManager;
    /**
     * Source of web-purchase and device data; every device call on it passes the id taken from
     * Account.
     */
    private AccountPurchaseProvider provider;

    /**
     * Признак наличия покупки аккаунта.
     */
    private boolean purchased;
    /**
     * Признак использования реализуемого функционала на данном устройстве.
     */
    private boolean purchaseEnabled;

    // PUBLIC METHODS
    public AccountPurchaseSchemeManager(PurchaseSchemeManager baseSchemeManager,
                                        AccountPurchaseProvider provider) {
        this.baseSchemeManager = baseSchemeManager;
        this.provider = provider;
    }

    // PUBLIC PROPERTIES
    public PurchaseSchemeManager getBaseSchemeManager() {
        return baseSchemeManager;
    }

    public AccountPurchaseProvider getProvider() {
        return provider;
    }

    // PURCHASE SCHEME METHODS
    public void prepare(OnCompletion completion) {
        LogWriter.log("AccountPurchaseSchemeManager prepare");

        // The device is registered before the flags are read below.
        addCurrentDevice();

        // In a free build, only an in-app purchase already active in the wrapped scheme is
        // reported. A paid build is reported as a paid version on every prepare.
        if (Config.getInstance().isFreeApp()) {
            if (baseSchemeManager.isPurchaseActive()) {
                provider.registerInAppPurchase();
            }

        } else {
            provider.registerPaidVersion();
        }

        purchased = provider.isPurchasedOnWeb();
        purchaseEnabled = isPurchaseEnabledForCurrentDevice();

        LogWriter.log("AccountPurchaseSchemeManager prepare: purchased=" + purchased +
                ", purchaseEnabled=" + purchaseEnabled);

        startObservingAppVisible();
        startObservingStatusChange();
        startObservingLogIn();
        // Called once right away, so the account is refetched at start when the app is in the
        // foreground, not only on the next visibility change.
        handleAppVisibleDidChange();

        // The caller's completion always gets true, whatever the wrapped scheme reports, and only
        // after the wrapped scheme finishes.
        baseSchemeManager.prepare(new OnCompletion() {
            @Override
            public void onCompletion(boolean success) {
                LogWriter.log("AccountPurchaseSchemeManager prepare onCompletion");

                if (completion != null) {
                    completion.onCompletion(true);
                }
            }
        });
    }

    public void stopServices() {
        baseSchemeManager.stopServices();
        stopObservingAppVisible();
        stopObservingStatusChange();
        stopObservingLogIn();
    }

    /**
     * A web purchase counts even when it is not enabled for this device. With purchased true and
     * purchaseEnabled false, this returns true while isLimitationsActive still defers to the
     * wrapped scheme.
     */
    public boolean isPurchaseActive() {
        if (purchased) {
            return true;
        }
        return baseSchemeManager.isPurchaseActive();
    }

    public boolean isLimitationsActive() {
        // Both flags are needed to lift limitations here; otherwise the wrapped scheme decides.
        if (purchased && purchaseEnabled) {
            return false;
        }
        return baseSchemeManager.isLimitationsActive();
    }

    /**
     * Enables the purchase locally without asking the provider again and without posting a status
     * change.
     */
    public void clearDevices() {
        clearDevicesExceptCurrentDevice();

        if (purchased) {
            purchaseEnabled = true;
        }
    }

    // PRIVATE METHODS
    private void addCurrentDevice() {
        String deviceId = Account.getInstance().getDeviceID();
        provider.addDevice(deviceId);
    }

    private void clearDevicesExceptCurrentDevice() {
        String deviceId = Account.getInstance().getDeviceID();
        provider.clearDevicesExceptDevice(deviceId);
    }

    private boolean isPurchaseEnabledForCurrentDevice() {
        String deviceId = Account.getInstance().getDeviceID();
        return provider.isPurchaseEnabledForDevice(deviceId);
    }

    // OBSERVING
    private void startObservingStatusChange() {
        NotificationCenter.getInstance().addObserver("PurchaseSchemeManagerStatusDidChange", this);
    }

    private void startObservingLogIn() {
        NotificationCenter.getInstance().addObserver("ParseAuthorizerDidLoginUser", this);
    }

    private void startObservingAppVisible() {
        NotificationCenter.getInstance().addObserver("app_visible_did_change", this);
    }

    private void stopObservingStatusChange() {
        NotificationCenter.getInstance().removeObserver("PurchaseSchemeManagerStatusDidChange", this);
    }

    private void stopObservingLogIn() {
        NotificationCenter.getInstance().removeObserver("ParseAuthorizerDidLoginUser", this);
    }

    private void stopObservingAppVisible() {
        NotificationCenter.getInstance().removeObserver("app_visible_did_change", this);
    }

    // OBSERVERS
    public void update(Observable o, Object arg) {
        // Maps the observable back to the notification name it was registered under.
        String name = NotificationCenter.getInstance().getNotificationNameFromObservable(o);

        switch (name) {
            // Falls through on purpose: after a visibility change, the status-change branch runs
            // with the same arg.
            case "app_visible_did_change":
                handleAppVisibleDidChange();
                // без break: далее выполняется проверка источника изменения статуса

            case "PurchaseSchemeManagerStatusDidChange":
                // Re-registration happens only when the change came from an UpgradeManager. The
                // posts from postStatusChange carry this object, so they don't trigger it.
                if (arg != null) {
                    if (arg instanceof UpgradeManager) {
                        handleBaseSchemeStatusChange();
                    }
                }
                break;

            case "ParseAuthorizerDidLoginUser":
                handleUserAuthorization();
                break;
        }
    }

    private void handleBaseSchemeStatusChange() {
        LogWriter.log("AccountPurchaseSchemeManager: handleBaseSchemeStatusChange");

        checkInAppPurchase();
    }

    private void handleUserAuthorization() {
        LogWriter.log("AccountPurchaseSchemeManager: handleUserAuthorization");

        // Order matters: register the device, re-report an in-app purchase, then re-read both
        // flags.
        addCurrentDevice();
        checkInAppPurchase();
        updateAccountStatus();
    }

    private void handleAppVisibleDidChange() {
        // In the background nothing is fetched and the flags stay as they are.
        if (Foreground.get().isBackground()) {
            return;
        }

        LogWriter.log("AccountPurchaseSchemeManager: handleAppVisibleDidChange");

        // Without a current Parse user nothing happens. A fetch error leaves object null, so the
        // flags are not re-read.
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            user.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (object != null) {
                        updateAccountStatus();
                    }
                }
            });
        }
    }

    /**
     * Same condition as the free branch of prepare; a paid build is not re-registered here.
     */
    private void checkInAppPurchase() {
        if (Config.getInstance().isFreeApp() && baseSchemeManager.isPurchaseActive()) {
            provider.registerInAppPurchase();
        }
    }

    /**
     * Each flag is compared separately, but at most one notification is posted even if both
     * changed.
     */
    private void updateAccountStatus() {
        boolean statusChanged = false;
        boolean newPurchased = provider.isPurchasedOnWeb();
        if (newPurchased != purchased) {
            purchased = newPurchased;
            statusChanged = true;
        }
        boolean newPurchaseEnabled = isPurchaseEnabledForCurrentDevice();
        if (newPurchaseEnabled != purchaseEnabled) {
            purchaseEnabled = newPurchaseEnabled;
            statusChanged = true;
        }
        if (statusChanged) {
            postStatusChange();
        }

        LogWriter.log("AccountPurchaseSchemeManager updateAccountStatus: purchased=" + purchased +
                ", purchaseEnabled=" + purchaseEnabled);
    }

    private void postStatusChange() {
        NotificationCenter.getInstance().postNotification("PurchaseSchemeManagerStatusDidChange", this);
    }
}
