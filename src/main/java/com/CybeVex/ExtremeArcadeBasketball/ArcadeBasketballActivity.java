/*
 * Bridges a Unity game to Android in-app billing and to simple native dialogs. Unity scripts call
 * the public underscore-prefixed methods, which post a Message to _handler; its handleMessage then
 * runs the private counterpart on the handler's thread. Billing flows in stages: InitBilling
 * creates _billingHelper, SendSkus records which SKUs are consumable and queries inventory, and
 * PurchaseItem launches a purchase. Each outcome returns to Unity through UnitySendMessage to the
 * "MainModel" object. _billingHelper and _productSkuConsumableMap are shared by these stages and
 * the listeners, so initialization must finish and SKUs must be sent before a purchase is made.
 */
package com.CybeVex.ExtremeArcadeBasketball;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.vending.billing.IabHelper;
import com.google.vending.billing.IabResult;
import com.google.vending.billing.Inventory;
import com.google.vending.billing.Purchase;
import com.google.vending.billing.SkuDetails;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ArcadeBasketballActivity extends UnityPlayerNativeActivity {

    /**
     * Stored in encoded form and run through DecodeKey before it is written into a purchase's
     * developer payload or compared with one.
     */
    static final String PAYLOAD = "sseijvRC8nsh[VjiCZ1h";
    /**
     * JSON key for the decoded payload; PurchaseItem writes the same literal string, so the two
     * must stay identical.
     */
    static final String PAYLOAD_KEY = "PURCHASE_PAYLOAD";
    static final String SKU_ITEM_KEY = "PRODUCT_SKU_ITEM";
    static final String SKU_LIST_KEY = "PRODUCT_SKU_LIST";
    /**
     * Used both as a Bundle key and as the JSON key that CheckItemConsumable reads; PurchaseItem
     * writes the matching literal "IS_CONSUMABLE".
     */
    static final String SKU_CONSUMABLE_KEY = "IS_CONSUMABLE";
    static final String PROGRESS_MESSAGE_KEY = "PROGRESS_MESSAGE";

    private static final String TAG = "Basketball - Unity";

    /**
     * Values for Message.what; each public underscore method posts one of them, and handleMessage
     * switches on it.
     */
    static final int MESSAGE_IAB_INIT = 0;
    static final int MESSAGE_IAB_SEND_SKU = 1;
    static final int MESSAGE_IAB_PURCHASE_ITEM = 2;
    static final int MESSAGE_SHOW_PROGRESS_DIALOG = 3;
    static final int MESSAGE_HIDE_PROGRESS_DIALOG = 4;
    static final int MESSAGE_ALERT = 5;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * every dialog and billing call below runs on that thread, whatever thread the Unity call came
     * from.
     */
    private Handler _handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MESSAGE_IAB_INIT:
                    InitBilling();
                    break;

                case MESSAGE_IAB_SEND_SKU:
                    {
                        Bundle bundle = msg.getData();
                        SendSkus(bundle.getString(SKU_LIST_KEY));
                    }
                    break;

                case MESSAGE_IAB_PURCHASE_ITEM:
                    {
                        Bundle bundle = msg.getData();
                        PurchaseItem(bundle.getString(SKU_ITEM_KEY));
                    }
                    break;

                case MESSAGE_SHOW_PROGRESS_DIALOG:
                    {
                        Bundle bundle = msg.getData();
                        ShowProgress(true, bundle.getString(PROGRESS_MESSAGE_KEY));
                    }
                    break;

                case MESSAGE_HIDE_PROGRESS_DIALOG:
                    ShowProgress(false, "");
                    break;

                case MESSAGE_ALERT:
                    {
                        Bundle bundle = msg.getData();
                        Alert(bundle.getString(PROGRESS_MESSAGE_KEY));
                    }
                    break;

                default:
                    // Any what value without a case is only logged and otherwise ignored.
                    Log.d(TAG, " handleMessage() | unhandled message: " + msg.toString());
                    break;
            }
        }
    };

    /**
     * Passed to launchPurchaseFlow; onActivityResult hands every result to the helper, which uses
     * this code to recognise the purchase reply.
     */
    static final int REQUEST_CODE_BILLING = 9001;

    /**
     * Set in onCreate, so instance() returns null until the activity has been created.
     */
    private static ArcadeBasketballActivity _instance;
    private Context _context;
    private ProgressDialog _progressDialog;
    private IabHelper _billingHelper;
    /**
     * Maps each SKU to its consumable flag. SendSkus fills it, the inventory listener iterates it
     * and CheckItemConsumable reads it.
     */
    private HashMap<String, Boolean> _productSkuConsumableMap;

    public static ArcadeBasketballActivity instance() { return _instance; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        _instance = this;
        _context = this;

        // The dialog is built once here and later only shown or dismissed by ShowProgress.
        _progressDialog = new ProgressDialog(this);
        // A transparent window background leaves only the spinner and message visible.
        _progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.setCancelable(false);
        _progressDialog.setMessage("");
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setIndeterminate(true);
        _progressDialog.dismiss();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (_billingHelper == null || !_billingHelper.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        // Nulling the field after dispose is what the billing listeners test, so callbacks that
        // arrive after destruction are ignored.
        if (_billingHelper != null)
        {
            _billingHelper.dispose();
            _billingHelper = null;
        }
    }

    /**
     * Safe to call from any thread because it only posts a message, and the dialog is touched
     * solely inside handleMessage.
     */
    public void _ShowProgress(String message)
    {
        Bundle bundle = new Bundle();
        bundle.putString(PROGRESS_MESSAGE_KEY, message);

        Message msg = _handler.obtainMessage();
        msg.what = MESSAGE_SHOW_PROGRESS_DIALOG;
        msg.setData(bundle);
        _handler.sendMessage(msg);
    }

    public void _HideProgess()
    {
        Message msg = _handler.obtainMessage();
        msg.what = MESSAGE_HIDE_PROGRESS_DIALOG;
        msg.arg1 = 0;
        _handler.sendMessage(msg);
    }

    public void _Alert(String message)
    {
        Bundle bundle = new Bundle();
        bundle.putString(PROGRESS_MESSAGE_KEY, message);

        Message msg = _handler.obtainMessage();
        msg.what = MESSAGE_ALERT;
        msg.setData(bundle);
        _handler.sendMessage(msg);
    }

    /**
     * A neutral button with a null listener just closes the dialog when tapped.
     */
    private void Alert(String message)
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * The flags are reapplied on every show; show false simply dismisses the dialog and ignores
     * the message.
     */
    private void ShowProgress(boolean show, String message)
    {
        if (show)
        {
            _progressDialog.setCanceledOnTouchOutside(false);
            _progressDialog.setCancelable(false);
            _progressDialog.setIndeterminate(true);
            _progressDialog.setMessage(message);
            _progressDialog.show();
        }
        else
        {
            _progressDialog.dismiss();
        }
    }

    public int _GetScreenPixels()
    {
        // Width times height in the current orientation; for example, 1080 by 1920 gives 2073600.
        return getResources().getDisplayMetrics().widthPixels * getResources().getDisplayMetrics().heightPixels;
    }

    public int _GetScreenWidth()
    {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int _GetScreenHeight()
    {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public int[] _GetResolution()
    {
        // Element 0 is the width and element 1 is the height.
        return new int[] { getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels };
    }

    public void _InitBilling()
    {
        Message msg = _handler.obtainMessage();
        msg.what = MESSAGE_IAB_INIT;
        _handler.sendMessage(msg);
    }

    /**
     * Expects entries of the form "sku|true" joined by commas, for example
     * "coins|true,noads|false".
     */
    public void _SendSkus(String skuListString)
    {
        Bundle bundle = new Bundle();
        bundle.putString(SKU_LIST_KEY, skuListString);

        Message msg = _handler.obtainMessage();
        msg.what = MESSAGE_IAB_SEND_SKU;
        msg.setData(bundle);
        _handler.sendMessage(msg);
    }

    /**
     * Boolean.valueOf returns true only for "true", in any letter case; any other text, or null,
     * gives false.
     */
    public void _PurchaseItem(String sku, String isConsumable)
    {
        Bundle bundle = new Bundle();
        bundle.putString(SKU_ITEM_KEY, sku);
        bundle.putBoolean(SKU_CONSUMABLE_KEY, Boolean.valueOf(isConsumable));

        Message msg = _handler.obtainMessage();
        msg.what = MESSAGE_IAB_PURCHASE_ITEM;
        msg.setData(bundle);
        _handler.sendMessage(msg);
    }

    // Each chunk is decoded separately and the results are concatenated.
    private String DecodeKey(String[] values)
    {
        // Chunks are appended in array order, so reordering the array changes the result.
        String key = "";

        for (int i = 0, count = values.length; i < count; ++i)
            key += ReverseEncodeString(values[i]);

        return key;
    }

    // Shifts every character back by one, swaps its case and reverses the order.
    private String ReverseEncodeString(String str)
    {
        // Example: "bC" gives 'b' to 'a' to 'A', then 'C' to 'B' to 'b'; inserting each at the
        // front gives "bA". A character that is not a letter after the shift, such as 'a' becoming
        // '`', keeps its shifted value.
        StringBuilder decoded = new StringBuilder();

        for (int i = 0, strlen = str.length(); i < strlen; ++i)
        {
            char character = str.charAt(i);
            character--;
            if (Character.isUpperCase(character))
                character = Character.toLowerCase(character);
            else if (Character.isLowerCase(character))
                character = Character.toUpperCase(character);
            decoded.insert(0, character);
        }
        return decoded.toString();
    }

    private void InitBilling()
    {
        // The public key is assembled at run time from these chunks and handed to IabHelper, which
        // uses it to verify purchase signatures.
        String base64EncodedPublicKey = DecodeKey(new String[] {"h8IL9oqqZBTe{x2W[pK:bUbfrbdlHdcjjnb9rbdpbbgfrbc1X:hJLIRLHcobKjcjjn",
                                                                "HQNGVmrHISpKO:94d2L1GsU4jjjJ7yiPVkGL0LMnIK[:WgykcEDY,2pEudOSq,J1sV",
                                                                "OQHVtKCu9f9,,6qNE62iCJ:IenIZQ5ZhHVhvQXKo0ML{:foziH9ZGtxWkcGX4X3Yww",
                                                                "whhC6FyR:oi3dPcL7ICK0YT[ubY7MeI2PLUqrnCgLXquGiPuwUs:18Nq:JMc3jI{m1",
                                                                "Q9UWxzre:PTCZ668Y2V0,9jeq:9IQq2m,eMlI0HwiHt8zfW7:SMpbGNQRMi4IR4GpP",
                                                                "cbrbejXy[EuKoiqgdIlh7vCEHoumV7Q1mfrhDYNf90kCPI0RG554XtR,nu0unr"} );

        // Create the helper, passing it our context and the public key to verify signatures with
        _billingHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        _billingHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        _billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result)
            {
                // Only report success if we have not been disposed of in the meantime.
                if (result.isSuccess() && _billingHelper != null)
                {
                    // Only success is reported; after a failed setup Unity receives no callback at
                    // all.
                    UnityPlayer.UnitySendMessage("MainModel", "OnBillingServiceInitialized", "");
                }
            }
        });
    }

    /**
     * For each recorded SKU, an owned purchase is passed to HandlePurchase, and otherwise any
     * available details are appended as "sku|price" joined by ';'. Example: a map holding a and b,
     * with a owned and b priced "$0.99", yields "b|$0.99". HashMap iteration sets the order of the
     * entries.
     */
    private IabHelper.QueryInventoryFinishedListener _gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            // Have we been disposed of in the meantime? If so, quit.
            if (_billingHelper != null && !result.isFailure())
            {
                String skuResult = "";

                if (_productSkuConsumableMap != null)
                {
                    for (Map.Entry<String, Boolean> skuConsumable: _productSkuConsumableMap.entrySet())
                    {
                        String sku = skuConsumable.getKey();

                        if (inventory.hasPurchase(sku))
                        {
                            HandlePurchase(inventory.getPurchase(sku));
                        }
                        else if (inventory.hasDetails(sku))
                        {
                            SkuDetails details = inventory.getSkuDetails(sku);
                            if (skuResult.length() > 0)
                                skuResult += ";";
                            skuResult += details.getSku() + "|" + details.getPrice();
                        }
                    }
                }

                // Sent even when no details were found, in which case the string is empty.
                UnityPlayer.UnitySendMessage("MainModel", "OnProductSkusInitialized", skuResult);
            }
        }
    };

    /**
     * Requires _billingHelper to exist, so InitBilling must have finished first. Each call
     * replaces the previous SKU map.
     */
    private void SendSkus(String skuListString)
    {
        if (_productSkuConsumableMap == null)
            _productSkuConsumableMap = new HashMap<String, Boolean>();

        _productSkuConsumableMap.clear();

        String[] skuList = skuListString.split(",");
        ArrayList<String> moreSkus = new ArrayList<String>();

        for (int i = 0, count = skuList.length; i < count; ++i)
        {
            // The pipe is escaped because split takes a regex. An entry without '|' leaves data[1]
            // out of bounds and throws. A repeated SKU keeps its last flag in the map but is added
            // to the list twice.
            String[] data = skuList[i].split("\\|");
            _productSkuConsumableMap.put(data[0], Boolean.valueOf(data[1]));
            moreSkus.add(data[0]);
        }

        // Passing true asks the query to fetch SKU details as well as owned purchases.
        _billingHelper.queryInventoryAsync(true, moreSkus, _gotInventoryListener);
    }

    private void PurchaseItem(String sku)
    {
        // The payload travels with the purchase and returns through getDeveloperPayload, where
        // HandlePurchase reads both fields back. With a null payload argument, CheckItemConsumable
        // uses only the map.
        JSONObject developerPayload = new JSONObject();
        try {
            developerPayload.put("IS_CONSUMABLE", CheckItemConsumable(sku, null));
            developerPayload.put("PURCHASE_PAYLOAD", DecodeKey(new String[] { PAYLOAD }));
        } catch (JSONException e) { }

        // The result comes back through onActivityResult, then the helper, then
        // _purchaseFinishedListener.
        _billingHelper.launchPurchaseFlow(this,
                sku,
                REQUEST_CODE_BILLING,
                _purchaseFinishedListener,
                developerPayload.toString());
    }

    // Called when a purchase flow finishes.
    private IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // Have we been disposed of in the meantime? If so, quit.
            if (_billingHelper != null && !result.isFailure())
            {
                HandlePurchase(purchase);
            }
        }
    };

    /**
     * Three outcomes are possible. A payload mismatch consumes the purchase with no listener and
     * tells Unity to revoke it. A consumable is consumed, and the reward waits for the consume
     * callback. Anything else is rewarded at once. A payload that is not JSON throws, and nothing
     * is sent to Unity.
     */
    private void HandlePurchase(Purchase purchase)
    {
        try {
            JSONObject developerPayload = new JSONObject(purchase.getDeveloperPayload());
            String sku = purchase.getSku();

            if (!VerifyDeveloperPayload(developerPayload))
            {
                _billingHelper.consumeAsync(purchase, null);
                UnityPlayer.UnitySendMessage("MainModel", "RevokePurchase", sku);
            }
            else if (CheckItemConsumable(sku, developerPayload))
            {
                _billingHelper.consumeAsync(purchase, _consumeFinishedListener);
            }
            else
            {
                UnityPlayer.UnitySendMessage("MainModel", "RewardPurchase", sku);
            }
        } catch (JSONException e) { }
    }

    /**
     * Returns true if either the map or the payload marks the SKU consumable, and false when
     * neither does. It dereferences the map, so SendSkus must have run first.
     */
    private boolean CheckItemConsumable(String sku, JSONObject developerPayload)
    {
        boolean isConsumable = false;

        if (_productSkuConsumableMap.containsKey(sku))
            isConsumable = _productSkuConsumableMap.get(sku);

        if (developerPayload != null && developerPayload.has(SKU_CONSUMABLE_KEY))
        {
            try {
                isConsumable |= developerPayload.getBoolean(SKU_CONSUMABLE_KEY);
            } catch (JSONException e) { }
        }

        return isConsumable;
    }

    private boolean VerifyDeveloperPayload(JSONObject developerPayload)
    {
        // If the payload lacks the key, this placeholder stays in place and is compared against
        // the decoded value instead.
        String purchasePayload = "INVALID";
        String validPayload = DecodeKey(new String[] { PAYLOAD });

        try {
            purchasePayload = developerPayload.getString(PAYLOAD_KEY);
        } catch (JSONException e) { }

        return purchasePayload.equals(validPayload);
    }

    /**
     * For consumables the reward is sent only after a successful consume, so a failed consume
     * sends no reward.
     */
    private IabHelper.OnConsumeFinishedListener _consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            // if we were disposed of in the meantime, quit.
            if (_billingHelper != null && result.isSuccess())
            {
                UnityPlayer.UnitySendMessage("MainModel", "RewardPurchase", purchase.getSku());
            }
        }
    };
}
