package com.draberel.antiradar.in_app_scheme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.draberel.antiradar.logic.OnCompletion;
import com.draberel.antiradar.logic.common.log.LogWriter;
import com.draberel.antiradar.logic.common.notification.NotificationCenter;
import com.draberel.antiradar.logic.purchases.PurchaseScheme;
import com.draberel.ma_purchases.BillingScheme;
import com.draberel.ma_purchases.PurchaseManagerBuilder;
import com.draberel.ma_purchases.PurchasesManager;

import java.util.ArrayList;
import java.util.List;

public class UpgradeManager {

    private final PurchasesManager purchaseManager;
    private final PremiumLocalFlag premiumLocalFlag;

    public UpgradeManager(Context context) {
        List<String> list = new ArrayList<String>();
        list.add("com.draberel.antiradar.free.pro2");
        list.add("com.draberel.antiradar.free.pro.without_discount2");
        list.add("com.draberel.antiradar.free.pro");
        purchaseManager = PurchaseManagerBuilder.build(context, list);

        premiumLocalFlag = new PremiumLocalFlag(context);
    }

    public void load(final PurchaseScheme.PurchaseSchemeCompletion callback) {

        purchaseManager.start(new BillingScheme.BillingSchemeCallback() {
            @Override public void onSuccess() {
                callback.onCompletion(null);
            }
            @Override public void onFailure(Exception error) {
                LogWriter.logException(error);
                callback.onCompletion(error);
            }
        });
    }

    public void launchFailedStartExceptionResolution(Activity activity, final Exception startException, final OnCompletion callback) {
        purchaseManager.launchFailedStartExceptionResolution(activity, startException, new BillingScheme.BillingSchemeCallback() {
            @Override public void onSuccess() {
                callback.onCompletion(true);
            }
            @Override public void onFailure(Exception e) {
                callback.onCompletion(false);
            }
        });
    }

    public void buy(Activity activity, final PurchaseScheme.PurchaseSchemeRemoveLimitationsCompletion callback) {

        purchaseManager.showPurchaseFlow(activity, "com.draberel.antiradar.free.pro2", new BillingScheme.BillingSchemePurchaseCallback() {
            @Override public void onSuccess()
            {
                premiumLocalFlag.save();

                NotificationCenter.getInstance().postNotification("PurchaseSchemeStatusDidChange", this);
                callback.onCompletion(true);
            }

            @Override public void onCancel()
            {
                callback.onCompletion(false);
            }

            @Override public void onFailure(Exception error)
            {
                LogWriter.logException(error);
                callback.onFailure(error);
            }
        });
    }

    public boolean isPremium() {
        if(premiumLocalFlag.check()) {
            return true;
        }
        return purchaseManager.isPurchased("com.draberel.antiradar.free.pro2") ||
                purchaseManager.isPurchased("com.draberel.antiradar.free.pro");
    }

    public boolean isEnable() {
        return purchaseManager.isStarted();
    }

    public String getFullPrice() {
        return purchaseManager.getPurchaseCurrentPrice("com.draberel.antiradar.free.pro.without_discount2");
    }

    public String getCurrentPrice() {
        return purchaseManager.getPurchaseCurrentPrice("com.draberel.antiradar.free.pro2");
    }

    public long getDiscount() {
        long fullPrice = purchaseManager.getPurchaseAmount("com.draberel.antiradar.free.pro.without_discount2");
        long currentPrice = purchaseManager.getPurchaseAmount("com.draberel.antiradar.free.pro2");
        return (long) ((1.0 - (float) currentPrice / fullPrice) * 100.0);
    }

    public void destroy() {
        purchaseManager.stop();
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return purchaseManager.handleActivityResult(requestCode, resultCode, data);
    }
}
