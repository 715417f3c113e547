/*
 * Contract a purchase scheme fulfils: asynchronous preparation, stopping, purchase and limitation
 * queries, and device clearing.
 */
package com.draberel.antiradarbasemodule.logic.purchases;

import com.draberel.antiradarbasemodule.logic.OnCompletion;

public interface PurchaseSchemeManager
{
    void prepare(OnCompletion onCompletion);

    void stopServices();

    boolean isPurchaseActive();
    boolean isLimitationsActive();

    void clearDevices();
}
