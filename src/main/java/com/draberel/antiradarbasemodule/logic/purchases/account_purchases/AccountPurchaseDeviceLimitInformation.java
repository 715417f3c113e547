/*
 * Holds how many device slots the account's products grant per platform; universal slots count
 * toward both the iOS and the Android totals.
 */
package com.draberel.antiradarbasemodule.logic.purchases.account_purchases;

public class AccountPurchaseDeviceLimitInformation {

    private int IOSOnlyDeviceCount;
    private int androidOnlyDeviceCount;
    private int universalDeviceCount;

    /**
     * Package-private, so only code in this package, such as the provider, builds these.
     */
    AccountPurchaseDeviceLimitInformation(int IOSOnlyDeviceCount, int androidOnlyDeviceCount, int universalDeviceCount)
    {
        this.IOSOnlyDeviceCount = IOSOnlyDeviceCount;
        this.androidOnlyDeviceCount = androidOnlyDeviceCount;
        this.universalDeviceCount = universalDeviceCount;
    }

    public int getIOSOnlyDeviceCount() {
        return IOSOnlyDeviceCount;
    }

    public int getAndroidOnlyDeviceCount()
    {
        return androidOnlyDeviceCount;
    }

    public int getUniversalDeviceCount() {
        return universalDeviceCount;
    }

    /**
     * For example, 4 iOS-only and 8 universal slots give 12 iOS-capable devices; the Android total
     * is built the same way.
     */
    public int getIOSDeviceCount()
    {
        return IOSOnlyDeviceCount + universalDeviceCount;
    }

    public int getAndroidDeviceCount()
    {
        return androidOnlyDeviceCount + universalDeviceCount;
    }
}
