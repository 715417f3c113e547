/*
 * Implements the purchase scheme for a build that is already paid for: preparation completes at
 * once with success, the purchase always reports active, limitations always report off, and the
 * cleanup hooks do nothing.
 */
package com.draberel.antiradarbasemodule.logic.purchases.paid_version_scheme;

import com.draberel.antiradarbasemodule.logic.OnCompletion;
import com.draberel.antiradarbasemodule.logic.purchases.PurchaseSchemeManager;

public class PaidVersionPurchaseSchemeManager implements PurchaseSchemeManager {

    @Override
    public void prepare(OnCompletion completion) {
        // The callback is optional, so a null completion is skipped and preparation still ends
        // without error.
        if (completion != null) {
            completion.onCompletion(true);
        }
    }

    @Override
    public void clearDevices() {

    }

    @Override
    public void stopServices() {

    }

    @Override
    public boolean isPurchaseActive() {
        return true;
    }

    @Override
    public boolean isLimitationsActive() {
        return false;
    }
}
