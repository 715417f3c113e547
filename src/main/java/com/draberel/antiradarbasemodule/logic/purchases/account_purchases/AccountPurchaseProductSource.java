/*
 * Lists where a purchased product came from, each constant carrying a fixed integer code (0 to 4,
 * or -1 for None) that fromInt turns back into a constant.
 */
package com.draberel.antiradarbasemodule.logic.purchases.account_purchases;

public enum AccountPurchaseProductSource {
    None(-1),                   // Unknown
    AppleInApp(0),
    AppleAppStore(1),
    GoogleInApp(2),
    GooglePlayMarket(3),
    YandexWeb(4);

    private final int value;

    AccountPurchaseProductSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean compare(int val) {
        return value == val;
    }

    /**
     * Returns the first constant whose code equals sourceId; an unknown code such as 7 falls
     * through the loop to None instead of throwing.
     */
    public static AccountPurchaseProductSource fromInt(int sourceId) {
        int len = values().length;
        for (int i = 0; i < len; ++i) {
            if (values()[i].compare(sourceId)) {
                return values()[i];
            }
        }
        return None;
    }
}
