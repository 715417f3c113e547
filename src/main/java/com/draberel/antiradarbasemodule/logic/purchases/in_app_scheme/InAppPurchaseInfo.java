/*
 * Holds the store details of a product at its current price and at its undiscounted price. It
 * reports the two prices, the currency and the discount percentage from them. Both details must be
 * non-null for the getters that read them.
 */
package com.draberel.antiradarbasemodule.logic.purchases.in_app_scheme;

import com.android.billingclient.api.SkuDetails;

public class InAppPurchaseInfo {
    private static final int RUB_TAX = 18; // НДС

    private static final String RUB_PRICE_CURRENCY_CODE = "RUB";

    SkuDetails skuDetails;
    SkuDetails skuDetailsWithoutDiscount;

    // PUBLIC METHODS
    public InAppPurchaseInfo(SkuDetails skuDetails, SkuDetails skuDetailsWithoutDiscount) {
        this.skuDetails = skuDetails;
        this.skuDetailsWithoutDiscount = skuDetailsWithoutDiscount;
    }

    // PROPERTIES
    public String getFullPrice() {
        return skuDetailsWithoutDiscount.getPrice();
    }

    public String getCurrentPrice() {
        return skuDetails.getPrice();
    }

    public String getCurrency() {
        return skuDetails.getPriceCurrencyCode();
    }

    public int getDiscount() {
        // Works in micros. Integer division truncates: 149000000 against 299000000 gives
        // 15000000000 / 299000000 = 50. The result is negative when the current price is higher.
        long price = skuDetails.getPriceAmountMicros();
        long originalPrice = skuDetailsWithoutDiscount.getPriceAmountMicros();
        long priceDifference = originalPrice - price;

        // Guards the division when the undiscounted price is zero.
        if (originalPrice == 0) {
            return 0;

        } else {
            return (int) (priceDifference * 100L / originalPrice);
        }


    }

    public int getRubPriceWithTax() {
        return 0;
    }
}
