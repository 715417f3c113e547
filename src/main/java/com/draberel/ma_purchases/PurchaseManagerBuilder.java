/*
 * Wires a PurchasesManager to a Google Play billing backend for the given product ids.
 */
package com.draberel.ma_purchases;

import android.content.Context;

import java.util.List;

public class PurchaseManagerBuilder {

    public static PurchasesManager build(Context context, List<String> purchaseNames) {
        return new PurchasesManager(new GoogleBillingScheme(context, purchaseNames));
    }
}
