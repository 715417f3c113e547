/*
 * Checks when the app counts as limited or as purchased. Each check builds a fresh
 * LimitationManager with load() after changing the network, the account or the local purchase
 * flag. load() re-initialises the AntiRadarSystem singleton, starts loadCurrentScheme and pumps
 * the main looper until its callback fires. signUpAndLogIn puts purchase products and other
 * devices on a new Parse user and logs in again. Audio limits are probed with bare Danger objects
 * whose uuid is null or this device's ID.
 */
package com.draberel.antiradarbasemodule.logic.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.achievements.AchievementCenter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.purchases.account_purchases.AccountPurchaseProduct;
import com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme.PremiumLocalFlag;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.logic.user.Account;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Who is limited, against the stand-in server: its check_trial always refuses, Play Billing finds no
 * store, and web purchases and device slots are the user's record there.
 */
@RunWith(ProcessPerTestRunner.class)
public class LimitationManagerTest {
    /**
     * The Robolectric application, with its permissions granted before each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its active network is swapped through the shadow; null stands for being offline.
     */
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

    /**
     * Runs before each test, so every manager sees both network permissions granted.
     */
    @Before
    public void install() {
        // Normal permissions: Android grants them on install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @Test
    public void theTrialRunsOfflineOnAFreshInstallAndEndsWhenTheServerRefusesIt() throws Exception {
        // Kept so the real network can be restored after the offline check.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LimitationManager offline = load();
        assertFalse(offline.isLimitationsActive());
        assertFalse(offline.isPurchaseActive());
        // A fresh install offline gets the full seven trial days.
        assertEquals(7, offline.getInAppPurchaseSchemeManager().getTrialManager().daysLeft());
        // During the trial a danger with no uuid, that is not the user's own, still gets its audio
        // warning.
        assertFalse(offline.isAudioNotificationDisabledForDanger(danger(null)));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Online, the trial check reaches the server, which refuses it, and the days left drop to
        // zero.
        LimitationManager online = load();
        assertTrue(online.isLimitationsActive());
        assertEquals(0, online.getInAppPurchaseSchemeManager().getTrialManager().daysLeft());
        assertTrue(online.isAudioNotificationDisabledForDanger(danger(null)));
        // Even while limited, a danger whose uuid is this device's ID keeps its audio.
        assertFalse(online.isAudioNotificationDisabledForDanger(danger(Account.getInstance().getDeviceID())));

        // The server's answer is kept: offline again, the trial stays over.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A new manager, offline again, still reads the refused trial as stored.
        assertTrue(load().isLimitationsActive());
    }

    @Test
    public void aPurchaseInTheAppLiftsTheLimitsAndIsRecordedOnTheAccount() throws Exception {
        // An account with no products and no other devices, so nothing is bought yet.
        signUpAndLogIn(new ArrayList<>(), 0);
        LimitationManager manager = load();
        assertTrue(manager.isLimitationsActive());
        assertFalse(manager.isPurchaseActive());

        // The purchase, set by the test: the local flag the billing callback saves, then its notice.
        new PremiumLocalFlag(app).save();
        // The assertions that follow use the same manager, not a new load(), so its state changes
        // on this notice.
        NotificationCenter.getInstance().postNotification("PurchaseSchemeManagerStatusDidChange",
                manager.getInAppPurchaseSchemeManager().getUpgradeManager());

        assertTrue(manager.isPurchaseActive());
        assertFalse(manager.isLimitationsActive());
        assertFalse(manager.isAudioNotificationDisabledForDanger(danger(null)));
        List<AccountPurchaseProduct> products = manager.getAccountPurchaseProvider().getProducts();
        // The in-app purchase shows up as exactly one product on the account, from the GoogleInApp
        // source.
        assertEquals(1, products.size());
        assertEquals(AccountPurchaseProduct.Source.GoogleInApp, products.get(0).getSource());
    }

    @Test
    public void aWebPurchaseUnlocksThisDeviceOnlyWhileAnAndroidSlotIsFree() throws Exception {
        List<Object> webPurchase = new ArrayList<>();
        Map<String, Object> product = new HashMap<>();
        // Type and source are stored as enum ordinals, as the user record keeps them.
        product.put("type", AccountPurchaseProduct.Type.Android.ordinal());
        product.put("source", AccountPurchaseProduct.Source.YandexWeb.ordinal());
        webPurchase.add(product);

        // Three other devices; with four slots, this device takes the last free one.
        signUpAndLogIn(webPurchase, 3);
        LimitationManager withSlot = load();
        assertTrue(withSlot.isPurchaseActive());
        assertFalse(withSlot.isLimitationsActive());
        // Stops the first manager before its user logs out and another manager loads.
        withSlot.stopServices();

        // Four earlier Android devices fill the product's four slots.
        ParseUser.logOut();
        signUpAndLogIn(webPurchase, 4);
        LimitationManager withoutSlot = load();
        assertTrue(withoutSlot.isPurchaseActive());
        // The purchase exists, but with every slot taken this device stays limited.
        assertTrue(withoutSlot.isLimitationsActive());
        assertTrue(withoutSlot.isAudioNotificationDisabledForDanger(danger(null)));

        // The account page's "remove devices" keeps this device only.
        withoutSlot.getSchemeManager().clearDevices();
        assertFalse(withoutSlot.isLimitationsActive());
        assertEquals(1, withoutSlot.getAccountPurchaseProvider().getDevices().size());
    }

    /**
     * Re-initialises the system, builds a manager, waits for its scheme and fails the test if it
     * never loads.
     */
    private LimitationManager load() throws InterruptedException {
        AntiRadarSystem.getInstance().init();
        LimitationManager manager = new LimitationManager(app, AchievementCenter.defaultCenter());
        AtomicBoolean done = new AtomicBoolean();
        manager.loadCurrentScheme(success -> done.set(true));
        // Up to 200 rounds of an idle plus a 50 ms sleep, about 10 s.
        for (int i = 0; i < 200 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("the scheme loads", done.get());
        return manager;
    }

    /** A new account on the stand-in with these products and other Android devices, then a login. */
    private static void signUpAndLogIn(List<Object> products, int otherDevices) throws Exception {
        List<Object> devices = new ArrayList<>();
        // Device i is dated i + 1 days back, at 86,400,000 ms a day.
        for (int i = 0; i < otherDevices; i++) {
            Map<String, Object> device = new HashMap<>();
            device.put("identifier", "other-device-" + i);
            device.put("platform", 1);
            device.put("activationDate", new Date(System.currentTimeMillis() - (i + 1) * 86400000L));
            devices.add(device);
        }
        // nanoTime makes each name unique, so the two sign-ups in one test do not collide.
        String name = "purchases-" + System.nanoTime() + "@example.com";
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setEmail(name);
        user.setPassword("secret123");
        user.put("purchaseProducts", products);
        user.put("purchaseDevices", devices);
        // Signs up with products and devices already on the user, then logs in again by name and
        // password.
        user.signUp();
        ParseUser.logOut();
        ParseUser.logIn(name, "secret123");
    }

    /**
     * Only the uuid is set; the audio checks above vary nothing else.
     */
    private static Danger danger(String uuid) {
        Danger danger = new Danger();
        danger.setUuid(uuid);
        return danger;
    }
}
