/*
 * Maps the integer platform codes of account purchases to enum constants and back, with None (-1)
 * as the fallback for any code that matches no constant.
 */
package com.draberel.antiradarbasemodule.logic.purchases.account_purchases;

public enum AccountPurchaseDevicePlatform {

    None(-1),                    // Unknown
    IOS(0),                      // IOS
    Android(1);                  // Android

    private final int value;

    AccountPurchaseDevicePlatform(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean compare(int val) {
        return value == val;
    }

    /**
     * Linear scan over all constants: 1 yields Android, while 5 matches nothing and yields None,
     * just as -1 does.
     */
    public static AccountPurchaseDevicePlatform fromInt(int platformId) {
        int len = values().length;
        for (int i = 0; i < len; ++i) {
            if (values()[i].compare(platformId)) {
                return values()[i];
            }
        }
        return None;
    }
}
