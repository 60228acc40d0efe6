/*
 * Stand-in for the Amazon in-app purchasing SDK's Item: its item types, and an item's SKU, price
 * and description as the store reports them.
 */
package com.amazon.inapp.purchasing;

/**
 * Unlike the SDK's Item, this one keeps no type, title or icon.
 */
public class Item {
    public enum ItemType {
        CONSUMABLE,
        ENTITLED,
        SUBSCRIPTION
    }

    private final String _sku;
    private final String _price;
    private final String _description;

    public Item(String sku, String price, String description) {
        _sku = sku;
        _price = price;
        _description = description;
    }

    public String getSku() {
        return _sku;
    }

    public String getPrice() {
        return _price;
    }

    public String getDescription() {
        return _description;
    }
}
