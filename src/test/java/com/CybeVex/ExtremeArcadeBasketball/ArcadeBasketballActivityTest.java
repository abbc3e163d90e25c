/*
 * Robolectric tests that start the app's launcher activity and drive the underscore methods a
 * Unity script calls, then check the dialogs, the screen size and the messages Unity receives. The
 * store's side lives in the static IabHelper maps LISTED and OWNED, which each test fills before
 * billing starts, and the Unity messages are read back from ShadowLog under UnityPlayer.TAG.
 * Billing tests keep the script's order: _InitBilling, then _SendSkus, then _PurchaseItem, then
 * the store screen's result. After each call the main looper is idled so queued work runs before
 * anything is asserted.
 */
package com.CybeVex.ExtremeArcadeBasketball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.google.vending.billing.IabHelper;
import com.google.vending.billing.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ArcadeBasketballActivityTest {

    /**
     * Kept so a test can drive the lifecycle further, as the shutdown test does with pause, stop
     * and destroy.
     */
    private ActivityController<? extends Activity> controller;
    private ArcadeBasketballActivity activity;

    @Before
    public void startFromLauncher() throws Exception
    {
        // Both maps are static, so without clearing, one test's listed products and owned
        // purchases would reach the next test.
        IabHelper.LISTED.clear();
        IabHelper.OWNED.clear();

        Context context = RuntimeEnvironment.getApplication();
        // The activity class is resolved from the manifest's launcher entry; asSubclass throws
        // ClassCastException if that class is not an Activity, and setup() runs create, start and
        // resume.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        activity = ArcadeBasketballActivity.instance();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unity()
    {
        List<String> messages = new ArrayList<String>();
        // Each message is one "gameObject.method(message)" line, returned in the order it was
        // logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            messages.add(item.msg);
        return messages;
    }

    /** Billing started and the product list sent, as Unity's scripts do before a purchase. */
    private void startBilling(String skus)
    {
        activity._InitBilling();
        activity._SendSkus(skus);
        idle();
    }

    private IntentForResult openPurchase(String sku, String consumable)
    {
        activity._PurchaseItem(sku, consumable);
        idle();
        // Returns the next intent started for a result, or null if none was started.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void storeAnswers(IntentForResult screen, int resultCode)
    {
        // Delivers the result as if the store screen had finished; the in-process IabHelper puts
        // the purchase into OWNED only for RESULT_OK.
        shadowOf(activity).receiveResult(screen.intent, resultCode, new Intent());
        idle();
    }

    @Test
    public void launchIntentStartsTheActivityWithTheDialogHidden()
    {
        assertSame(controller.get(), activity);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void progressShownFromAnotherThreadCannotBeCancelledUntilHidden() throws Exception
    {
        // The call comes from a separate thread; the dialog is checked only after the main looper
        // idles.
        Thread script = new Thread(() -> activity._ShowProgress("Loading court"));
        script.start();
        script.join();
        idle();

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading court", shadowOf(dialog).getMessage().toString());
        // The dialog still showing after a back press proves it is not cancelable.
        dialog.onBackPressed();
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertTrue(dialog.isShowing());

        activity._HideProgess();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alertShowsTheMessageWithAnOkButtonThatClosesIt()
    {
        activity._Alert("No connection");
        idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", shadowOf(alert).getMessage().toString());
        Button ok = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        idle();
        assertFalse(alert.isShowing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void screenSizeIsTheDisplaysPixels()
    {
        assertEquals(360, activity._GetScreenWidth());
        assertEquals(640, activity._GetScreenHeight());
        // 360 by 640 gives 230400 pixels.
        assertEquals(360 * 640, activity._GetScreenPixels());
        assertArrayEquals(new int[] { 360, 640 }, activity._GetResolution());
    }

    @Test
    public void billingStartTellsUnity()
    {
        activity._InitBilling();
        idle();

        assertEquals(Arrays.asList("MainModel.OnBillingServiceInitialized()"), unity());
    }

    @Test
    public void productListGivesThePricesOfTheListedSkus()
    {
        IabHelper.LISTED.put("ball", "$0.99");
        IabHelper.LISTED.put("coins", "$1.99");

        startBilling("ball|false,coins|true");

        // Index 1 because the setup message comes first; either order is accepted since LISTED is
        // a HashMap and its iteration order is not fixed.
        String reply = unity().get(1);
        assertTrue(reply, reply.equals("MainModel.OnProductSkusInitialized(ball|$0.99;coins|$1.99)")
                || reply.equals("MainModel.OnProductSkusInitialized(coins|$1.99;ball|$0.99)"));
    }

    @Test
    public void productListLeavesOutUnlistedSkusAndRewardsOwnedOnes()
    {
        IabHelper.LISTED.put("ball", "$0.99");
        IabHelper.LISTED.put("coins", "$1.99");
        startBilling("ball|false");
        storeAnswers(openPurchase("ball", "false"), Activity.RESULT_OK);
        // Clearing drops the setup, product-list and reward messages, so only the second _SendSkus
        // answer is compared: ball is owned and rewarded, coins is priced, court is not listed and
        // is left out.
        ShadowLog.clear();

        activity._SendSkus("ball|false,coins|true,court|false");
        idle();

        assertEquals(Arrays.asList("MainModel.RewardPurchase(ball)", "MainModel.OnProductSkusInitialized(coins|$1.99)"), unity());
    }

    @Test
    public void paidPurchaseOfANonConsumableIsRewarded()
    {
        IabHelper.LISTED.put("ball", "$0.99");
        startBilling("ball|false");

        IntentForResult screen = openPurchase("ball", "false");
        assertEquals(ArcadeBasketballActivity.REQUEST_CODE_BILLING, screen.requestCode);
        storeAnswers(screen, Activity.RESULT_OK);

        // The reward is the third message, after the setup and the product list.
        assertEquals("MainModel.RewardPurchase(ball)", unity().get(2));
        assertTrue(IabHelper.OWNED.containsKey("ball"));
    }

    @Test
    public void paidConsumableIsConsumedAndRewardedWhileACancelSendsNothing()
    {
        IabHelper.LISTED.put("coins", "$1.99");
        startBilling("coins|true");

        storeAnswers(openPurchase("coins", "true"), Activity.RESULT_CANCELED);
        // Two messages means the cancel added nothing after the setup and the product list.
        assertEquals(2, unity().size());

        storeAnswers(openPurchase("coins", "true"), Activity.RESULT_OK);
        assertEquals("MainModel.RewardPurchase(coins)", unity().get(2));
        // Unlike the non-consumable case, the paid consumable is no longer in OWNED once rewarded.
        assertFalse(IabHelper.OWNED.containsKey("coins"));
    }

    @Test
    public void ownedPurchaseWithAForeignPayloadIsConsumedAndRevoked()
    {
        IabHelper.LISTED.put("ball", "$0.99");
        // Owned before billing starts, with a payload naming another app; the test expects a
        // revoke, an empty product list and the purchase removed.
        IabHelper.OWNED.put("ball", new Purchase("ball", "{\"PURCHASE_PAYLOAD\":\"another app\"}"));

        startBilling("ball|false");

        assertEquals(Arrays.asList("MainModel.OnBillingServiceInitialized()", "MainModel.RevokePurchase(ball)",
                "MainModel.OnProductSkusInitialized()"), unity());
        assertFalse(IabHelper.OWNED.containsKey("ball"));
    }

    @Test
    public void storeAnswerAfterShutdownIsIgnored()
    {
        IabHelper.LISTED.put("ball", "$0.99");
        startBilling("ball|false");
        IntentForResult screen = openPurchase("ball", "false");

        // The store's answer arrives only after destroy, and the test expects no message and no
        // owned purchase.
        controller.pause().stop().destroy();
        storeAnswers(screen, Activity.RESULT_OK);

        assertEquals(2, unity().size());
        assertFalse(IabHelper.OWNED.containsKey("ball"));
    }
}
