/*
 * Wraps a BillingScheme in a facade that remembers whether start succeeded and turns a purchase
 * flow that fails to launch into an immediate failure callback. All other calls pass straight
 * through. stop clears the started flag, so the next start reconnects.
 */
package com.draberel.ma_purchases;

import android.app.Activity;
import android.content.Intent;

public class PurchasesManager {
    private final BillingScheme billingScheme;
    /**
     * Set only on a successful start and cleared by stop.
     */
    private boolean started = false;

    public PurchasesManager(BillingScheme billingScheme) {
        this.billingScheme = billingScheme;
    }

    public void start(BillingScheme.BillingSchemeCallback callback) {
        // A repeated start after success skips the backend and reports success at once.
        if (started) {
            callback.onSuccess();
        } else {
            billingScheme.start(new BillingScheme.BillingSchemeCallback() {
                @Override
                public void onSuccess() {
                    started = true;
                    callback.onSuccess();
                }

                @Override
                public void onFailure(Exception e) {
                    // Failure leaves started false, so a later start tries again.
                    callback.onFailure(e);
                }
            });
        }
    }

    public void stop() {
        started = false;
        billingScheme.stop();
    }

    public boolean isStarted() { return started; }

    public void showPurchaseFlow(Activity currentActivity, String purchaseName, BillingScheme.BillingSchemePurchaseCallback callback) {
        // When no flow starts, the callback is told at once.
        if (!billingScheme.showPurchaseFlow(currentActivity, purchaseName, callback)) {
            callback.onFailure(new Exception("PM::Purchase flow did not start: " + purchaseName));
        }
    }

    public boolean isPurchased(String purchaseName) {
        return billingScheme.isPurchased(purchaseName);
    }

    public String getPurchaseCurrentPrice(String purchaseName) {
        return billingScheme.getPurchaseCurrentPrice(purchaseName);
    }

    public long getPurchaseAmount(String purchaseName) {
        return billingScheme.getPurchaseAmount(purchaseName);
    }

    /**
     * Forwards activity results; the Google backend returns false for all of them.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingScheme.handleActivityResult(requestCode, resultCode, data);
    }

    public void launchFailedStartExceptionResolution(Activity currentActivity, Exception purchaseStartException, BillingScheme.BillingSchemeCallback callback) {
        billingScheme.launchFailedStartExceptionResolution(currentActivity, purchaseStartException, callback);
    }
}
