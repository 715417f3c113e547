/*
 * Declares a billing backend contract: an asynchronous session start and stop, a purchase flow
 * reporting through a three-outcome callback, and ownership and price lookups by product name.
 */
package com.draberel.ma_purchases;

import android.app.Activity;
import android.content.Intent;

public interface BillingScheme {
    /**
     * Purchase outcome listener; onCancel is kept apart from onFailure so a user abort can be told
     * from an error.
     */
    interface BillingSchemePurchaseCallback {
        void onSuccess();
        void onFailure(Exception e);
        void onCancel();
    }

    interface BillingSchemeCallback {
        void onSuccess();
        void onFailure(Exception e);
    }

    void start(BillingSchemeCallback callback);
    void stop();

    boolean showPurchaseFlow(Activity activity, String sku, BillingSchemePurchaseCallback callback);

    boolean isPurchased(String sku);
    String getPurchaseCurrentPrice(String sku);
    long getPurchaseAmount(String sku);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void launchFailedStartExceptionResolution(Activity currentActivity, Exception purchaseStartException, BillingScheme.BillingSchemeCallback callback);
}
