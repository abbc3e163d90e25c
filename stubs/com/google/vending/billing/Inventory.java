/*
 * Stand-in for Google Play billing's answer to an inventory query: the purchases owned and the
 * details of the products asked for, each by SKU.
 */
package com.google.vending.billing;

import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> _purchases;
    private final Map<String, SkuDetails> _details;

    public Inventory(Map<String, Purchase> purchases, Map<String, SkuDetails> details)
    {
        _purchases = purchases;
        _details = details;
    }

    public boolean hasPurchase(String sku) { return _purchases.containsKey(sku); }

    public Purchase getPurchase(String sku) { return _purchases.get(sku); }

    public boolean hasDetails(String sku) { return _details.containsKey(sku); }

    public SkuDetails getSkuDetails(String sku) { return _details.get(sku); }
}
