/*
 * Reads and writes the current user's purchased products and registered devices, stored as lists
 * of maps on the Parse user under purchaseProducts and purchaseDevices. Public methods fetch the
 * current user and convert the raw maps to product or device objects, skipping entries that fail
 * validation. They write changes back with saveEventually. Each product grants four device slots,
 * and isPurchaseEnabledForDevice spends those slots across the registered devices in activation
 * order to decide whether a given device may use the purchase. Without a logged-in user,
 * getProducts and getDevices return null, the writers do nothing, and the device check allows the
 * purchase.
 */
package com.draberel.antiradarbasemodule.logic.purchases.account_purchases;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountPurchaseProvider {

    /**
     * Returns null when nobody is logged in, otherwise a list that may be empty.
     */
    public List<AccountPurchaseProduct> getProducts() {

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return null;
        return getProducts(user);
    }

    /**
     * Adds at most one Google Play paid-version product per account; if one with that source
     * already exists, nothing is written.
     */
    public void registerPaidVersion() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return;
        List<AccountPurchaseProduct> products = getProducts(user);
        for (AccountPurchaseProduct product : products) {
            if (product.getSource() == AccountPurchaseProduct.Source.GooglePlayMarket)
                return;
        }

        addProduct(user, new AccountPurchaseProduct(AccountPurchaseProduct.Type.Android, AccountPurchaseProduct.Source.GooglePlayMarket, null));
    }

    /**
     * Same as registerPaidVersion, but for the Google in-app source.
     */
    public void registerInAppPurchase(){
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return;
        List<AccountPurchaseProduct> products = getProducts(user);
        for (AccountPurchaseProduct product : products) {
            if (product.getSource() == AccountPurchaseProduct.Source.GoogleInApp)
                return;
        }

        addProduct(user, new AccountPurchaseProduct(AccountPurchaseProduct.Type.Android, AccountPurchaseProduct.Source.GoogleInApp, null));
    }

    public List<AccountPurchaseDevice> getDevices() {

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return null;
        return getDevices(user);
    }

    /**
     * An identifier already in the list is left untouched; a new one is recorded as an Android
     * device activated now.
     */
    public void addDevice(String deviceId) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return;

        List<AccountPurchaseDevice> devices = getDevices(user);
        for (AccountPurchaseDevice device : devices) {
            if (device.getIdentifier().equals(deviceId))
                return;
        }

        addDevice(user, new AccountPurchaseDevice(deviceId, AccountPurchaseDevice.Platform.Android, new Date()));
    }

    /**
     * Rewrites the device list so it holds only the first raw entry whose identifier matches, or
     * an empty list when none does, then saves it. Entries stay raw maps, so the kept one retains
     * its stored platform and date.
     */
    public void clearDevicesExceptDevice(String device) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return;

        List devices = user.getList("purchaseDevices");
        if (devices == null)
            return;

        List filteredDevices = new ArrayList();
        for (Object object : devices) {
            Map deviceMap = (Map) object;
            String deviceId = (String)deviceMap.get("identifier");
            if (deviceId != null && deviceId.equals(device)) {
                filteredDevices.add(deviceMap);
                break;
            }
        }

        user.put("purchaseDevices", filteredDevices);
        user.saveEventually();
    }

    /**
     * True only for a product that is both usable on Android and bought through the web source; an
     * iOS-only web product does not count.
     */
    public boolean isPurchasedOnWeb() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
            return false;

        List<AccountPurchaseProduct> products = getProducts();
        for (AccountPurchaseProduct product : products) {
            if (product.isAllowedForAndroid()) {
                if (product.isWebPurchase())
                    return true;
            }
        }

        return false;
    }

    /**
     * Each product grants four slots of its own type, so one Android and one Universal product
     * give 4 Android-only and 4 universal slots.
     */
    public AccountPurchaseDeviceLimitInformation getDeviceLimitInformation() {

        int iosOnlyDevices = 0;
        int androidOnlyDevices = 0;
        int universalDevices = 0;

        List<AccountPurchaseProduct> products = getProducts();
        for (AccountPurchaseProduct product : products) {
            switch (product.getType()) {
                case IOS:
                    iosOnlyDevices += 4;
                    break;
                case Android:
                    androidOnlyDevices += 4;
                    break;
                case Universal:
                    universalDevices += 4;
                    break;
            }
        }

        return new AccountPurchaseDeviceLimitInformation(iosOnlyDevices, androidOnlyDevices, universalDevices);
    }

    /**
     * Counts Android-capable slots, Android-only plus universal: 8 in the example above.
     */
    public int getDeviceCount() {
        AccountPurchaseDeviceLimitInformation limitInformation = getDeviceLimitInformation();
        return limitInformation.getAndroidDeviceCount();
    }

    /**
     * Walks the registered devices from oldest activation to newest, letting each earlier device
     * use up a slot, then checks whether a slot is still free for the requested one. Example with
     * 4 Android-only slots and Android devices A1 to A5: for A3, A1 and A2 take two slots and the
     * loop stops with two left, so the result is true. For A5, A1 to A4 take all four, so the
     * result is false. An identifier not in the list still gets true while a slot remains.
     */
    public boolean isPurchaseEnabledForDevice(String deviceId) {
        ParseUser user = ParseUser.getCurrentUser();
        // No logged-in user means no account limit is applied.
        if (user == null)
            return true;

        List<AccountPurchaseDevice> devices = getDevices();
        AccountPurchaseDeviceLimitInformation info = getDeviceLimitInformation();

        int allowedAndroidOnlyDevices = info.getAndroidOnlyDeviceCount();
        int allowedUniversalDevices = info.getUniversalDeviceCount();
        int allowedIOSOnlyDevices = info.getIOSOnlyDeviceCount();

        for (AccountPurchaseDevice device : devices) {
            // Non-Android devices take an iOS-only slot first, then a universal one, and take
            // nothing once both are used up; they can therefore reduce the universal slots left
            // for Android.
            if (device.getPlatform() != AccountPurchaseDevice.Platform.Android) {
                if (allowedIOSOnlyDevices > 0) {
                    --allowedIOSOnlyDevices;
                    continue;
                }
                if (allowedUniversalDevices > 0) {
                    --allowedUniversalDevices;
                    continue;
                }
                continue;
            }

            // the device is enabled only if a slot is still left when it is reached
            if (device.getIdentifier().equals(deviceId)) {
                break;
            }

            // Other Android devices use Android-only slots before universal ones.
            if (allowedAndroidOnlyDevices > 0) {
                --allowedAndroidOnlyDevices;
                continue;
            }
            if (allowedUniversalDevices > 0) {
                --allowedUniversalDevices;
                continue;
            }

            // An earlier Android device found no slot, so none can remain for the requested
            // device, which comes later.
            return false;
        }

        // Reached after finding the device or running past the end of the list; a slot of either
        // Android-capable kind must still remain.
        if (allowedAndroidOnlyDevices <= 0 && allowedUniversalDevices <= 0)
            return false;

        return true;
    }

    // MARK: private functions

    private List<AccountPurchaseProduct> getProducts(ParseUser user) {

        // An absent field is treated as no products, and entries that fail validation are skipped
        // rather than failing the whole read.
        List list = user.getList("purchaseProducts");
        if (list == null)
            return new ArrayList<AccountPurchaseProduct>();

        List<AccountPurchaseProduct> products = new ArrayList<AccountPurchaseProduct>();
        for (Object object : list) {
            Map map = (Map) object;
            AccountPurchaseProduct product = productFromDictionary(map);
            if (product == null)
                continue;
            products.add(product);
        }

        return products;
    }

    private void addProduct(ParseUser user, AccountPurchaseProduct product) {

        Map<String, Object> map = dictionaryFromProduct(product);

        // The existing entries are copied into a new list, the new map is appended, and that list
        // is put back as the field's value.
        List list = new ArrayList();

        List list2 = user.getList("purchaseProducts");
        if (list2 != null)
            list.addAll(list2);

        list.add(map);

        user.put("purchaseProducts", list);
        // saveEventually queues the save, so the change may reach the server later.
        user.saveEventually();
    }

    private AccountPurchaseProduct productFromDictionary(Map<String, Object> map) {

        Object oType = map.get("type");
        Object oSource = map.get("source");
        Object oAttributes = map.get("attributes");

        // Rejects a map whose type or source is missing, not an Integer or out of range, or whose
        // attributes are present but not a Map; null makes the caller skip it.
        if (oType == null || oSource == null)
            return null;
        if (!(oType instanceof Integer) || !(oSource instanceof Integer))
            return null;
        if (oAttributes != null && !(oAttributes instanceof Map))
            return null;

        AccountPurchaseProduct.Type type = AccountPurchaseProduct.Type.fromOrdinal((Integer)oType);
        AccountPurchaseProduct.Source source = AccountPurchaseProduct.Source.fromOrdinal((Integer)oSource);
        Map attributes = (Map)oAttributes;

        if (type == null || source == null)
            return null;

        return new AccountPurchaseProduct(type, source, attributes);
    }

    private Map<String, Object> dictionaryFromProduct(AccountPurchaseProduct product) {
        Map<String, Object> rv = new HashMap<String, Object>();
        // Ordinals are written as Integers, which is what productFromDictionary expects back.
        rv.put("type", product.getType().ordinal());
        rv.put("source", product.getSource().ordinal());
        if (product.getAttributes() != null)
            rv.put("attributes", product.getAttributes());
        return rv;
    }

    private List<AccountPurchaseDevice> getDevices(ParseUser user) {

        List list = user.getList("purchaseDevices");
        if (list == null)
            return new ArrayList<AccountPurchaseDevice>();

        List<AccountPurchaseDevice> devices = new ArrayList<AccountPurchaseDevice>();
        for (Object object : list) {
            Map map = (Map) object;
            AccountPurchaseDevice device = deviceFromDictionary(map);
            if (device == null)
                continue;
            devices.add(device);
        }

        // Sorting here gives isPurchaseEnabledForDevice its oldest-first order.
        sortPurchaseDevices(devices);

        return devices;
    }

    private void addDevice(ParseUser user, AccountPurchaseDevice device) {

        Map<String, Object> map = dictionaryFromDevice(device);

        List list = new ArrayList();

        List list2 = user.getList("purchaseDevices");
        if (list2 != null)
            list.addAll(list2);

        list.add(map);

        user.put("purchaseDevices", list);
        user.saveEventually();
    }

    private AccountPurchaseDevice deviceFromDictionary(Map<String, Object> map) {

        Object oIdentifier = map.get("identifier");
        Object oPlatform = map.get("platform");
        Object oActivationDate = map.get("activationDate");

        // The identifier must be a String and the platform an Integer in range; the activation
        // date may be absent, but if present it must be a Date.
        if (oIdentifier == null || oPlatform == null)
            return null;
        if (!(oIdentifier instanceof String) || !(oPlatform instanceof Integer))
            return null;
        if (oActivationDate != null && !(oActivationDate instanceof Date))
            return null;

        String identifier = (String)oIdentifier;
        AccountPurchaseDevice.Platform platform = AccountPurchaseDevice.Platform.fromOrdinal((Integer)oPlatform);
        Date activationDate = (Date)oActivationDate;

        if (platform == null)
            return null;

        return new AccountPurchaseDevice(identifier, platform, activationDate);
    }

    private Map<String, Object> dictionaryFromDevice(AccountPurchaseDevice device)
    {
        Map<String, Object> rv = new HashMap<String, Object>();
        rv.put("identifier", device.getIdentifier());
        rv.put("platform", device.getPlatform().ordinal());
        if (device.getActivationDate() != null)
            rv.put("activationDate", device.getActivationDate());
        return rv;
    }

    // MARK: other

    private void sortPurchaseDevices(List<AccountPurchaseDevice> devices) {
        // Devices without an activation date sort before all dated ones, and dated ones go in
        // ascending order.
        Collections.sort(devices, new Comparator<AccountPurchaseDevice>() {
            public int compare(AccountPurchaseDevice o1, AccountPurchaseDevice o2) {
                if (o1.getActivationDate() == null && o2.getActivationDate() == null)
                    return 0;
                if (o1.getActivationDate() == null)
                    return -1;
                if (o2.getActivationDate() == null)
                    return 1;
                return o1.getActivationDate().compareTo(o2.getActivationDate());
            }
        });
    }
}
