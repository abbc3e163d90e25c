package com.CybeVex.ExtremeArcadeBasketball;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.vending.billing.IabHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start. Under Robolectric, Android starts the activity from the manifest's launcher entry; this
 * then lists the products of -Dproducts="sku|price,..." in the billing stand-in, as the store would,
 * and makes the calls a Unity script makes, with -Dskus="sku|consumable,...". It pays for nothing, so
 * the purchase stays open. What reaches Unity is logged by the UnityPlayer stand-in. Run by the
 * README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {

    @Test
    public void run() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // instance() is read only after setup(), so the launched activity exists by then.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

        // Products must be listed before _SendSkus, which queries them. A missing -Dproducts
        // throws here, and an entry with no '|' makes data[1] throw.
        for (String product : System.getProperty("products").split(","))
        {
            String[] data = product.split("\\|");
            IabHelper.LISTED.put(data[0], data[1]);
        }

        String skus = System.getProperty("skus");
        // Only the first SKU is bought: "ball|false,coins|true" gives ball and "false".
        String[] first = skus.split(",")[0].split("\\|");

        ArcadeBasketballActivity unity = ArcadeBasketballActivity.instance();
        System.out.println("Resolution: " + Arrays.toString(unity._GetResolution()));
        unity._ShowProgress("Loading");
        unity._HideProgess();
        unity._Alert("Welcome");
        unity._InitBilling();
        unity._SendSkus(skus);
        unity._PurchaseItem(first[0], first[1]);
        // Runs what the calls posted to the main looper before the run ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
