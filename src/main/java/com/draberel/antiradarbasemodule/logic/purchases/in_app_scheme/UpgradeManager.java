/*
 * Tracks the full-version status from two sources: a local PremiumLocalFlag and the owned
 * purchases reported by the billing client. The constructor collects the SKUs and builds a
 * GoogleBillingScheme and PurchasesManager over all of them. check starts that manager, isEnable
 * reports whether it has started, and restore replaces both objects before checking again. A
 * successful purchase, or a store purchase that is found while the flag is unset, saves the flag
 * and posts a status-change notification.
 */
package com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.billingclient.api.SkuDetails;
import com.draberel.antiradarbasemodule.Config;
import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.common.notification.NotificationCenter;
import com.draberel.antiradarbasemodule.ui.dialog.ErrorBuyDialog;
import com.draberel.ma_purchases.BillingScheme;
import com.draberel.ma_purchases.GoogleBillingScheme;
import com.draberel.ma_purchases.PurchasesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app purchase of the full version over ma_purchases. The SKUs come from Config: the first
 * sku_premium is bought, every sku_premium counts as owned, sku_premium_without_discount gives the
 * full price.
 */
public class UpgradeManager {

    private final Context context;
    private final PremiumLocalFlag premiumLocalFlag;
    /**
     * Null entries from Config are dropped; both lists are filled only in the constructor and are
     * given to every new billing scheme.
     */
    private final List<String> premiumSkus = new ArrayList<>();
    private final List<String> withoutDiscountSkus = new ArrayList<>();

    /**
     * Replaced together with purchaseManager by createPurchaseManager, and getInAppPurchaseInfo
     * reads SKU details from it.
     */
    private GoogleBillingScheme billingScheme;
    private PurchasesManager purchaseManager;

    public UpgradeManager(Context context) {
        this.context = context;
        addSkus(premiumSkus, Config.getInstance().getSkuPremium());
        addSkus(withoutDiscountSkus, Config.getInstance().getSkuPremiumWithoutDiscount());
        premiumLocalFlag = new PremiumLocalFlag(context);
        createPurchaseManager();
    }

    public void check(final OnCompletion completion) {
        // A notification is posted only when the flag was not set yet, so repeated checks stay
        // silent, and completion gets true even when nothing is owned.
        purchaseManager.start(new BillingScheme.BillingSchemeCallback() {
            @Override public void onSuccess() {
                // An owned store purchase is kept in the local flag.
                if (!premiumLocalFlag.check() && isPurchasedInStore()) {
                    premiumLocalFlag.save();
                    postStatusChange();
                }
                if (completion != null) {
                    completion.onCompletion(true);
                }
            }
            @Override public void onFailure(Exception error) {
                LogWriter.logException(error);
                if (completion != null) {
                    completion.onCompletion(false);
                }
            }
        });
    }

    /**
     * A closed billing client can't be started again, so the purchases are read by a new one.
     */
    public void restore(OnCompletion completion) {
        // The old manager is stopped, the fields then point to new instances, and check starts the
        // new one.
        destroy();
        createPurchaseManager();
        check(completion);
    }

    public void buy(final Activity activity) {
        // With no premium SKU configured nothing is bought and no callback runs.
        if (premiumSkus.isEmpty()) {
            return;
        }

        purchaseManager.showPurchaseFlow(activity, premiumSkus.get(0), new BillingScheme.BillingSchemePurchaseCallback() {
            @Override public void onSuccess()
            {
                // The flag is saved without asking the store again, so isPremium is true at once.
                premiumLocalFlag.save();

                postStatusChange();
            }

            @Override public void onCancel()
            {
            }

            @Override public void onFailure(Exception error)
            {
                LogWriter.logException(error);
                ErrorBuyDialog.show(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog button restarts the whole purchase flow with the same
                        // activity, and each new failure shows another dialog.
                        buy(activity);
                    }
                });
            }
        });
    }

    public boolean isPremium() {
        // The store is asked only when the local flag is unset.
        if (premiumLocalFlag.check()) {
            return true;
        }
        return isPurchasedInStore();
    }

    public boolean isEnable() {
        return purchaseManager.isStarted();
    }

    /**
     * Null until the store has answered with the details of the SKU to buy.
     */
    public InAppPurchaseInfo getInAppPurchaseInfo() {
        if (!isEnable() || premiumSkus.isEmpty()) {
            return null;
        }
        SkuDetails details = billingScheme.getDetailsForName(premiumSkus.get(0));
        if (details == null) {
            return null;
        }
        // Without a full-price SKU, or before its details arrive, the discounted details also
        // serve as the full price.
        SkuDetails detailsWithoutDiscount = withoutDiscountSkus.isEmpty() ? null :
                billingScheme.getDetailsForName(withoutDiscountSkus.get(0));

        return new InAppPurchaseInfo(details, detailsWithoutDiscount != null ? detailsWithoutDiscount : details);
    }

    public void destroy() {
        purchaseManager.stop();
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return purchaseManager.handleActivityResult(requestCode, resultCode, data);
    }

    // PRIVATE METHODS
    private void createPurchaseManager() {
        // Details are loaded for both premium and full-price SKUs, but only premium SKUs count as
        // owned in isPurchasedInStore.
        List<String> list = new ArrayList<>(premiumSkus);
        list.addAll(withoutDiscountSkus);
        billingScheme = new GoogleBillingScheme(context, list);
        purchaseManager = new PurchasesManager(billingScheme);
    }

    private boolean isPurchasedInStore() {
        for (String sku : premiumSkus) {
            if (purchaseManager.isPurchased(sku)) {
                return true;
            }
        }
        return false;
    }

    private void postStatusChange() {
        // Posted under a fixed name with this manager as sender, so observers must use the same
        // string.
        NotificationCenter.getInstance().postNotification("PurchaseSchemeManagerStatusDidChange", UpgradeManager.this);
    }

    private static void addSkus(List<String> list, List<String> skus) {
        // A null list from Config leaves the target empty, so buy does nothing and
        // getInAppPurchaseInfo returns null.
        if (skus == null) {
            return;
        }
        for (String sku : skus) {
            if (sku != null) {
                list.add(sku);
            }
        }
    }
}
