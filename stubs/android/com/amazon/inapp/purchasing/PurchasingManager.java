/*
 * Stand-in for the Amazon in-app purchasing SDK's PurchasingManager, answering as a store that
 * sells nothing: no user is signed in, no receipt is owned and every purchase fails. Only a test's
 * own call (setPaid) signs a user in and has the store complete the purchase of a SKU, whose
 * receipt the user then owns. verify stands for the store's receipt verification service, which
 * the entitlement server asks what a purchase token bought. Item data (prices) come from the local
 * store's catalogue, stubs/store/products.properties, which the Google stand-in reads too.
 */
package com.amazon.inapp.purchasing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PurchasingManager {

    private static String _userId;
    private static final Map<String, Item.ItemType> _paid = new LinkedHashMap<String, Item.ItemType>();
    private static final Map<String, Receipt> _owned = new LinkedHashMap<String, Receipt>();

    private PurchasingManager() {
    }

    /** The signed-in store user, or null when none. */
    public static synchronized String getUserId() {
        return _userId;
    }

    public static synchronized List<Receipt> getReceipts() {
        return new ArrayList<Receipt>(_owned.values());
    }

    /** The receipt of a completed purchase, or null when the purchase failed. */
    public static synchronized Receipt purchase(String sku) {
        Item.ItemType type = _paid.get(sku);
        if (type == null) {
            return null;
        }
        // a subscription runs from now on, with no end yet
        SubscriptionPeriod period = type == Item.ItemType.SUBSCRIPTION ? new SubscriptionPeriod(new Date(), null) : null;
        Receipt receipt = new Receipt(sku, type, "amazon." + _userId + "." + sku, period);
        _owned.put(sku, receipt);
        return receipt;
    }

    /** The catalogue's items among these SKUs, by SKU. */
    public static Map<String, Item> getItemData(Set<String> skus) {
        Properties catalogue = new Properties();
        try {
            Reader reader = new InputStreamReader(new FileInputStream(new File("stubs/store/products.properties")), "UTF-8");
            try {
                catalogue.load(reader);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable store catalogue", e);
        }
        Map<String, Item> items = new LinkedHashMap<String, Item>();
        for (String sku : skus) {
            if (catalogue.getProperty(sku) != null) {
                String[] fields = catalogue.getProperty(sku).split("\\|", -1);
                items.put(sku, new Item(sku, fields[0], fields[3]));
            }
        }
        return items;
    }

    /** This user's receipt with this purchase token, or null when the store knows no such purchase. */
    public static synchronized Receipt verify(String userId, String purchaseToken) {
        if (userId == null || !userId.equals(_userId)) {
            return null;
        }
        for (Receipt receipt : _owned.values()) {
            if (receipt.getPurchaseToken().equals(purchaseToken)) {
                return receipt;
            }
        }
        return null;
    }

    /** Test use only: this user is signed in and pays when the app buys this SKU. */
    public static synchronized void setPaid(String userId, String sku, Item.ItemType type) {
        _userId = userId;
        _paid.put(sku, type);
    }

    /** Test use only: back to nobody signed in, nothing paid or owned. */
    public static synchronized void reset() {
        _userId = null;
        _paid.clear();
        _owned.clear();
    }
}
