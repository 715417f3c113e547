/*
 * Describes one purchased product as stored on the user account: which platform it unlocks, where
 * it was bought, and optional extra attributes, with checks for platform eligibility and web
 * origin.
 */
package com.draberel.antiradarbasemodule.logic.purchases.account_purchases;

import java.util.Map;

public class AccountPurchaseProduct {

    public enum Type
    {
        IOS,
        Android,
        Universal;

        /**
         * These integers must match declaration order because products are written with ordinal();
         * an unknown number gives null and the stored product is skipped.
         */
        public static Type fromOrdinal(int n) {
            switch (n) {
                case 0:  return IOS;
                case 1: return Android;
                case 2: return Universal;
                default: return null;
            }
        }
    }

    public enum Source
    {
        AppleInApp,
        AppleAppStore,
        GoogleInApp,
        GooglePlayMarket,
        YandexWeb;

        /**
         * Uses the same ordinal mapping as Type, so inserting or reordering constants would change
         * what stored records mean.
         */
        public static Source fromOrdinal(int n) {
            switch (n) {
                case 0:  return AppleInApp;
                case 1: return AppleAppStore;
                case 2: return GoogleInApp;
                case 3: return GooglePlayMarket;
                case 4: return YandexWeb;
                default: return null;
            }
        }
    }

    private Type type;
    private Source source;
    private Map attributes;

    public AccountPurchaseProduct(Type type, Source source, Map attributes)
    {
        this.type = type;
        this.source = source;
        this.attributes = attributes;
    }

    public Type getType()
    {
        return type;
    }
    public Source getSource()
    {
        return source;
    }
    public Map getAttributes()
    {
        return attributes;
    }

    public boolean isAllowedForIOS()
    {
        // Universal products count as allowed on both platforms.
        return type == Type.Universal || type == Type.IOS;
    }

    public boolean isAllowedForAndroid()
    {
        return type == Type.Universal || type == Type.Android;
    }

    public boolean isWebPurchase()
    {
        return source == Source.YandexWeb;
    }
}
