/*
 * Stand-in for Google Play billing's record of a purchase: the SKU and the developer payload it was
 * bought with.
 */
package com.google.vending.billing;

public class Purchase {

    private final String _sku;
    private final String _developerPayload;

    /**
     * The library builds a Purchase from the store's signed JSON instead.
     */
    public Purchase(String sku, String developerPayload)
    {
        _sku = sku;
        _developerPayload = developerPayload;
    }

    public String getSku() { return _sku; }

    public String getDeveloperPayload() { return _developerPayload; }
}
