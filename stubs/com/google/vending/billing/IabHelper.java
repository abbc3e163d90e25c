/*
 * Stand-in for Google Play in-app billing, whose store service can't run here. The store's side is
 * kept in this process, in LISTED and OWNED, and every call answers its listener at once. It starts
 * empty: nothing listed, nothing owned, nothing paid. A product is listed by a test or the example;
 * a purchase becomes owned only by a test's own call, or when the store screen answers RESULT_OK.
 */
package com.google.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    /** The products the store lists: SKU to price. */
    public static final Map<String, String> LISTED = new HashMap<String, String>();
    /** The purchases this player owns, by SKU. */
    public static final Map<String, Purchase> OWNED = new HashMap<String, Purchase>();

    static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    static final String EXTRA_SKU = "ITEM_ID";
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // Kept as the store would keep it; signatures are not checked here.
    private final String _publicKey;
    private boolean _debugLogging;

    // The purchase the store screen was opened for; null when none is pending.
    private Purchase _pendingPurchase;
    private int _pendingRequestCode;
    private OnIabPurchaseFinishedListener _pendingListener;

    public IabHelper(Context context, String publicKey)
    {
        _publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        _debugLogging = enable;
    }

    private void logDebug(String message)
    {
        if (_debugLogging)
            Log.d(TAG, message);
    }

    /**
     * Succeeds at once; the library binds the store service first and answers later, and throws on
     * other calls made before setup finishes.
     */
    public void startSetup(OnIabSetupFinishedListener listener)
    {
        logDebug("Billing set up.");
        listener.onIabSetupFinished(new IabResult(true));
    }

    /**
     * Answers before returning, on the calling thread; the library queries on a background thread
     * and posts the answer back.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
    {
        Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

        if (querySkuDetails)
        {
            for (String sku : moreSkus)
            {
                if (LISTED.containsKey(sku))
                    details.put(sku, new SkuDetails(sku, LISTED.get(sku)));
            }
        }

        logDebug("Inventory: owned " + OWNED.keySet() + ", details " + details.keySet());
        listener.onQueryInventoryFinished(new IabResult(true), new Inventory(new HashMap<String, Purchase>(OWNED), details));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload)
    {
        _pendingPurchase = new Purchase(sku, payload);
        _pendingRequestCode = requestCode;
        _pendingListener = listener;

        logDebug("Opening the purchase screen for " + sku);
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (_pendingPurchase == null || requestCode != _pendingRequestCode)
            return false;

        Purchase purchase = _pendingPurchase;
        _pendingPurchase = null;

        if (resultCode == Activity.RESULT_OK)
        {
            logDebug("Paid: " + purchase.getSku());
            OWNED.put(purchase.getSku(), purchase);
            _pendingListener.onIabPurchaseFinished(new IabResult(true), purchase);
        }
        else
        {
            logDebug("Purchase cancelled: " + purchase.getSku());
            _pendingListener.onIabPurchaseFinished(new IabResult(false), null);
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
    {
        logDebug("Consumed: " + purchase.getSku());
        OWNED.remove(purchase.getSku());

        if (listener != null)
            listener.onConsumeFinished(purchase, new IabResult(true));
    }

    public void dispose()
    {
        logDebug("Disposed.");
        _pendingPurchase = null;
        _pendingListener = null;
    }
}
