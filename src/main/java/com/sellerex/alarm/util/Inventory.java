package com.sellerex.alarm.util;

import java.util.HashMap;

/**
 * The owned purchases, by sku.
 */
public class Inventory {

    private final HashMap<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * @return the purchase of that sku, null when it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
