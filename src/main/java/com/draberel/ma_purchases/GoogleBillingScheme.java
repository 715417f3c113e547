/*
 * Implements BillingScheme on the Google Play Billing Library for one-time in-app products. start
 * connects the client, caches owned purchases synchronously, then asynchronously fetches product
 * details for the configured names and only then reports success. Purchase flows and price lookups
 * rely on those cached details. The client delivers purchase results to onPurchasesUpdated, which
 * updates the purchase cache, acknowledges new purchases and reports through the single stored
 * purchase callback. Each finish helper clears that callback, so a flow gets at most one outcome.
 */
package com.draberel.ma_purchases;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class GoogleBillingScheme implements BillingScheme, PurchasesUpdatedListener {
    /**
     * Product ids queried for details at start; every later lookup compares ids ignoring case.
     */
    private final List<String> purchaseNames;

    private final BillingClient billingClient;
    /**
     * Cached purchases read by isPurchased; replaced wholesale by loadPurchases and updated entry
     * by entry in onPurchasesUpdated.
     */
    private List<Purchase> finishedPurchases;
    /**
     * Product details from the last answered query; empty until then, so showPurchaseFlow and
     * price lookups find nothing before start succeeds.
     */
    private List<SkuDetails> skuDetailsList;
    
    /**
     * Callback of the flow in progress; set by showPurchaseFlow and cleared by whichever finish
     * helper fires first.
     */
    private BillingSchemePurchaseCallback purchaseCallback;

    public GoogleBillingScheme(Context context, List<String> purchaseNames) {
        this.purchaseNames = purchaseNames;
        this.finishedPurchases = new ArrayList<>();
        this.skuDetailsList = new ArrayList<>();

        // Pending purchases are enabled, and this object is the listener that receives every
        // purchase update.
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build();
    }

    @Override
    public void start(BillingSchemeCallback callback) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Purchases load synchronously before details are requested, so ownership is
                    // already cached when the caller hears success.
                    loadPurchases();
                    // The caller's callback is passed on and fires only when the details query
                    // answers.
                    reloadPurchasesDetails(purchaseNames, callback);
                } else {
                    callback.onFailure(new Exception("GBS::Purchases scheme failed to initialize"));
                }
            }
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    @Override
    public void stop() {
        billingClient.endConnection();
    }

    @Override
    public boolean showPurchaseFlow(Activity activity, String purchaseName, BillingSchemePurchaseCallback callback) {
        if (!billingClient.isReady()) {
            return false;
        }

        // Stored before launching because the outcome arrives later through onPurchasesUpdated,
        // not from launchBillingFlow.
        this.purchaseCallback = callback;

        SkuDetails skuDetails = getDetailsForName(purchaseName);
        if (skuDetails != null) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            billingClient.launchBillingFlow(activity, flowParams);
            return true;
        }
        // No cached details for the name, for example when start has not finished or the id is not
        // among purchaseNames.
        return false;
    }

    @Override
    public boolean isPurchased(String purchaseName) {
        if (!billingClient.isReady()) {
            return false;
        }

        // Matches on the first product id of each purchase; the first match decides, and an
        // unacknowledged purchase counts as not owned.
        for (final Purchase p : finishedPurchases) {
            if (p.getSkus().get(0).equalsIgnoreCase(purchaseName)) {
                return p.isAcknowledged();
            }
        }
        return false;
    }

    @Override
    public String getPurchaseCurrentPrice(String name) {
        for (final SkuDetails p : skuDetailsList) {
            if (p.getSku().equalsIgnoreCase(name)) return p.getPrice();
        }
        return null;
    }

    @Override
    public long getPurchaseAmount(String name) {
        for (final SkuDetails p : skuDetailsList) {
            if (p.getSku().equalsIgnoreCase(name)) return p.getPriceAmountMicros();
        }
        return 0;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always returns false: purchase results come through the listener, not through activity
        // results.
        return false;
    }

    @Override
    public void launchFailedStartExceptionResolution(Activity currentActivity, Exception purchaseStartException, BillingSchemeCallback callback) {
        // Reports a generic failure without using the activity or the given exception.
        callback.onFailure(new Exception("Undefined error"));
    }

    private void loadPurchases() {
        // Queries cached in-app purchases only; a null list leaves the previous cache in place.
        Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = queryPurchase.getPurchasesList();
        if (purchases != null) {
            this.finishedPurchases = purchases;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        // OK with a null list does not match here and ends in the generic error branch with code
        // OK.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                Purchase oldValue = null;
                // Finds the cached entry with the same first product id; with several matches the
                // last one found is replaced.
                for (Purchase p : finishedPurchases) {
                    if (p.getSkus().get(0).equalsIgnoreCase(purchase.getSkus().get(0))) {
                        oldValue = p;
                    }
                }
                if (oldValue != null) {
                    finishedPurchases.remove(oldValue);
                }
                // Adding after removal leaves the cache holding the newest state for this product.
                finishedPurchases.add(purchase);

                // handlePurchase may fire the callback; once fired it is cleared, so later
                // purchases in the same update report nothing.
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            finishPurchaseWithCancel();
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The item is already owned: reload purchases and report success.
            loadPurchases();
            // Success is reported directly; handlePurchase is not called, so nothing is
            // acknowledged on this path.
            finishPurchaseWithSuccess();
        } else {
            // Handle any other error codes.
            finishPurchaseWithFailure(new Exception("GBS::Purchase error. Code: " + responseCode));
        }
    }

    private void reloadPurchasesDetails(List<String> names, BillingSchemeCallback callback) {
        // Returns without calling the callback when the client is not ready, so start then reports
        // neither outcome.
        if (!billingClient.isReady()) {
            return;
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(names).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Only a null list is a failure; the response code is not checked, and an empty
                // list still counts as success.
                if (skuDetailsList != null) {
                    GoogleBillingScheme.this.skuDetailsList = skuDetailsList;
                    callback.onSuccess();
                } else {
                    callback.onFailure(new Exception("Purchases loaded with null details"));
                }
            }
        });
    }

    /**
     * Case-insensitive lookup in the cached details, returning null when no id matches.
     */
    public SkuDetails getDetailsForName(String name) {
        for (final SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equalsIgnoreCase(name)) {
                return skuDetails;
            }
        }
        return null;
    }



    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED states are handled; a pending purchase leaves the callback stored until a
        // later update.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Unacknowledged purchases are acknowledged first, and success is reported only when
            // the acknowledgement returns OK.
            if (purchase.isAcknowledged() == false) {
                AcknowledgePurchaseParams ackPurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(ackPurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            finishPurchaseWithSuccess();
                        } else {
                            finishPurchaseWithFailure(new Exception("GBS::onAcknowledgePurchaseResponse failed with code: " + billingResult.getResponseCode()));
                        }
                    }
                });
            } else {
                finishPurchaseWithSuccess();
            }
        }
    }


    /**
     * The finish helpers share one pattern: call the stored callback once, then clear it so
     * repeated updates report nothing.
     */
    private void finishPurchaseWithSuccess() {
        if (purchaseCallback != null) {
            purchaseCallback.onSuccess();
            purchaseCallback = null;
        }
    }

    private void finishPurchaseWithCancel() {
        if (purchaseCallback != null) {
            purchaseCallback.onCancel();
            purchaseCallback = null;
        }
    }

    private void finishPurchaseWithFailure(Exception e) {
        if (purchaseCallback != null) {
            purchaseCallback.onFailure(e);
            purchaseCallback = null;
        }
    }
}
