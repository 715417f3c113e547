/*
 * Immutable record of one device registered against the account purchase, with its platform and an
 * optional activation date.
 */
package com.draberel.antiradarbasemodule.logic.purchases.account_purchases;

import java.util.Date;

public class AccountPurchaseDevice {

    public enum Platform
    {
        IOS,
        Android;

        /**
         * Stored records hold the platform as an integer; 0 and 1 map to IOS and Android, and any
         * other value yields null, so the record is dropped when read.
         */
        public static Platform fromOrdinal(int n) {
            switch (n) {
                case 0:  return IOS;
                case 1: return Android;
                default: return null;
            }
        }
    }

    private String identifier;
    private Platform platform;
    private Date activationDate;

    public AccountPurchaseDevice(String identifier, Platform platform, Date activationDate) {
        this.identifier = identifier;
        this.platform = platform;
        this.activationDate = activationDate;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Platform getPlatform() {
        return platform;
    }

    public Date getActivationDate() {
        return activationDate;
    }
}
