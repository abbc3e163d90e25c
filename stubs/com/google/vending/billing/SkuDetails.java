/*
 * Stand-in for Google Play billing's details of a product the store lists: its SKU and price.
 */
package com.google.vending.billing;

public class SkuDetails {

    private final String _sku;
    private final String _price;

    public SkuDetails(String sku, String price)
    {
        _sku = sku;
        _price = price;
    }

    public String getSku() { return _sku; }

    public String getPrice() { return _price; }
}
