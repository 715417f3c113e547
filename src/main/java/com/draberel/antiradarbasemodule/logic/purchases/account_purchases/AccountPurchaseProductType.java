/*
 * Integer-coded product type for account purchases, with Universal (2) alongside the per-platform
 * IOS and Android codes and None (-1) as the fallback.
 */
package com.draberel.antiradarbasemodule.logic.purchases.account_purchases;

public enum AccountPurchaseProductType {

    None(-1),
    IOS(0),
    Android(1),
    Universal(2);

    private final int value;

    AccountPurchaseProductType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean compare(int val) {
        return value == val;
    }

    /**
     * Unmatched codes such as 3 resolve to None rather than throwing.
     */
    public static AccountPurchaseProductType fromInt(int typeId) {
        int len = values().length;
        for (int i = 0; i < len; ++i) {
            if (values()[i].compare(typeId)) {
                return values()[i];
            }
        }
        return None;
    }
}
