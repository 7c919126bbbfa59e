/*
 * Drives the game's purchase entry points on ZenSDKJNIBridge and checks what reaches the native
 * side, read back through awaitNative and nativeCalls. Before each test the SDK server is started
 * and the game activity launched, and the server is stopped afterwards. Most tests first request
 * products with receiveProducts, because purchase and restore answer differently before and after
 * the product list has arrived. Each answer is a status number, a comma, and a JSON payload such
 * as {"failReason":...}; a few tests also rebuild the payment channel manager to choose which
 * channel takes a purchase.
 */
package com.brilano.payment;

import static com.velsavan.testing.GameCalls.awaitNative;
import static com.velsavan.testing.GameCalls.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.android.billingclient.api.BillingClient;
import com.brilano.paymentsmall.ZenPaymentChannelConfig;
import com.brilano.paymentsmall.ZenPaymentChannelManager;
import com.brilano.paymentsmall.ZenPaymentChannelManagerConfig;
import com.brilano.tortanix.ZenSDKJNIBridge;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Wait;

import net.brilano.GameApplication;
import net.brilano.ZenGameActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's purchase calls (ZenSDKJNIBridge) through the Google Play channel that the launcher
 * creates, answered to the game's native library.
 */
@RunWith(FreshSandboxRunner.class)
@Config(application = GameApplication.class)
public class PaymentsTest {
    /**
     * Started before each test and stopped after it, so each server lives for exactly one test.
     */
    private SdkServer server;
    private ZenGameActivity game;

    @Before
    public void start() throws Exception {
        server = SdkStart.startServer();
        // launchGame takes an optional intent (null means no deep link) and returns the activity
        // controller; get() gives the created activity.
        game = SdkStart.launchGame(null).get();
        Wait.idleFor(100);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Scans the product list linearly for a matching productId. It throws AssertionError instead
     * of returning null, so callers can chain getString directly.
     */
    private static JSONObject product(JSONArray products, String id) throws Exception {
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("productId").equals(id)) {
                return products.getJSONObject(i);
            }
        }
        throw new AssertionError("no product " + id);
    }

    /**
     * Requests three in-app ids and two subscription ids, then waits for the subscription list
     * answer as the sign that the query has been answered.
     */
    private static void receiveProducts() throws Exception {
        // Five ids are asked for, and no_such_item is one the store does not know.
        ZenSDKJNIBridge.GetProductsInfo("[\"coins_100\",\"coins_550\",\"no_such_item\"]", "[\"vip_weekly\",\"vip_monthly\"]");
        awaitNative("NativeOnGetSubscriptionList");
    }

    @Test
    public void theGameGetsItsProductsAndOwnsNothing() throws Exception {
        receiveProducts();
        JSONArray products = new JSONArray(awaitNative("NativeOnGetProductList"));
        // Four entries come back from the five requested ids, consistent with no_such_item being
        // dropped.
        assertEquals(4, products.length());
        JSONObject coins = product(products, "coins_100");
        assertEquals("100 Coins", coins.getString("title"));
        assertEquals("A bag of 100 coins", coins.getString("description"));
        assertEquals("$0.99", coins.getString("price"));
        assertEquals("$0.99", coins.getString("introductoryPrice"));
        assertEquals("$5.99", product(products, "vip_monthly").getString("price"));
        // An empty JSON array means no subscription is owned; with nothing bought, no unverified
        // receipt list is sent either.
        assertEquals("[]", awaitNative("NativeOnGetSubscriptionList"));
        assertTrue(nativeCalls("NativeOnGetUnverifiedReceiptList").isEmpty());
    }

    @Test
    public void aPurchaseEndsUnpaid() throws Exception {
        receiveProducts();
        // No purchase screen is configured in this test, and the flow answers status 2 with a
        // failReason beginning "User canceled.".
        ZenSDKJNIBridge.Purchase("coins_100");
        String answer = awaitNative("NativeDidCompletedTransaction");
        assertTrue(answer, answer.startsWith("2, {\"failReason\":\"User canceled."));
    }

    @Test
    public void restoreAndConsumeFindNothingOwned() throws Exception {
        // Restore before any product query answers "1", and after receiveProducts it answers "0";
        // the only difference is whether the products were received first.
        ZenSDKJNIBridge.Restore();
        assertEquals("1", awaitNative("NativeOnRestoreFinish"));

        receiveProducts();
        ZenSDKJNIBridge.Restore();
        // The second Restore gives the second recorded NativeOnRestoreFinish call, so the test
        // waits for the count to reach two and then reads index 1.
        Wait.until(() -> nativeCalls("NativeOnRestoreFinish").size() == 2);
        assertEquals("0", nativeCalls("NativeOnRestoreFinish").get(1));
        // Consuming an order id that was never bought and asking for unverified receipts are
        // expected to produce no native callback at all; the 300 ms idle gives any callback time
        // to arrive before its absence is asserted.
        ZenSDKJNIBridge.Consume("GPA.0000-0000");
        ZenSDKJNIBridge.GetUnverifiedReceiptList();
        Wait.idleFor(300);
        assertTrue(nativeCalls("NativeOnRestore").isEmpty());
        assertTrue(nativeCalls("NativeOnConsumeTransaction").isEmpty());
        assertTrue(nativeCalls("NativeOnGetUnverifiedReceiptList").isEmpty());
    }

    /**
     * Only a test pays: the billing stand-in's purchase screen is set to pay here, and what it pays
     * for still has to pass the signature check with the app's key, which nothing passes.
     */
    @Test
    public void aSubscriptionReplacesTheGroupsOwnedOneAndAPaidPurchaseMustPassTheKeyCheck() throws Exception {
        List<String> flows = new ArrayList<>();
        // Records each billing flow as "productId replacing oldToken" and answers with a Purchase
        // whose orderId is "GPA.00" plus the flow count. The count is taken after the add, so the
        // first flow gets GPA.001 and the second GPA.002, and each purchaseToken is "token-" plus
        // the product id.
        BillingClient.setPurchaseScreen((product, oldPurchaseToken) -> {
            flows.add(product.getProductId() + " replacing " + oldPurchaseToken);
            try {
                return new com.android.billingclient.api.Purchase("{\"orderId\":\"GPA.00" + flows.size() + "\",\"productIds\":[\""
                        + product.getProductId() + "\"],\"purchaseToken\":\"token-" + product.getProductId() + "\"}", "c2lnbmVk");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The group is registered before the products are queried and before either purchase,
        // putting both vip products in one group.
        ZenSDKJNIBridge.RegisterSubscriptionGroup("vip", "[\"vip_weekly\",\"vip_monthly\"]");
        receiveProducts();

        ZenSDKJNIBridge.Purchase("vip_weekly");
        String answer = awaitNative("NativeDidCompletedTransaction");
        // The purchase from the first flow fails the signature check, so the answer carries status
        // 1 and names order GPA.001.
        assertTrue(answer, answer.startsWith("1, {\"failReason\":\"Signature verification failed for order GPA.001"));

        ZenSDKJNIBridge.Purchase("vip_monthly");
        Wait.until(() -> nativeCalls("NativeDidCompletedTransaction").size() == 2);
        // The first flow replaces nothing (null token); the second passes the first purchase's
        // token, token-vip_weekly, because both products share the vip group.
        assertEquals(Arrays.asList("vip_weekly replacing null", "vip_monthly replacing token-vip_weekly"), flows);

        ZenSDKJNIBridge.Restore();
        Wait.until(() -> !nativeCalls("NativeOnRestoreFinish").isEmpty());
        // Neither purchase passed verification, and Restore delivers no NativeOnRestore call.
        assertTrue(nativeCalls("NativeOnRestore").isEmpty());
    }

    @Test
    public void malformedRequestsAndUnknownProductsAreRefused() throws Exception {
        // The in-app list is not valid JSON (no closing bracket) and the subscription list is
        // empty. No product becomes known, so the purchase is refused with "no available SKU", and
        // no product list is sent to native code.
        ZenSDKJNIBridge.GetProductsInfo("[\"coins_100\"", "");
        ZenSDKJNIBridge.Purchase("coins_100");
        assertEquals("1, {\"failReason\":\"no available SKU\"}", awaitNative("NativeDidCompletedTransaction"));
        assertTrue(nativeCalls("NativeOnGetProductList").isEmpty());

        // Across an empty in-app list with a valid subscription list and then the full request,
        // only one product list reaches native code, and buying the unknown id still answers
        // status 1.
        ZenSDKJNIBridge.GetProductsInfo("", "[\"vip_weekly\"]");
        receiveProducts();
        ZenSDKJNIBridge.Purchase("no_such_item");
        Wait.until(() -> nativeCalls("NativeDidCompletedTransaction").size() == 2);
        assertTrue(nativeCalls("NativeDidCompletedTransaction").get(1).startsWith("1, "));
        assertEquals(1, nativeCalls("NativeOnGetProductList").size());
    }

    /**
     * Builds a channel entry that names its class by fully qualified name; selected and is_default
     * decide which entry takes purchases.
     */
    private static ZenPaymentChannelConfig channel(String className, boolean selected, boolean isDefault) {
        ZenPaymentChannelConfig config = new ZenPaymentChannelConfig();
        config.channel_class_name = className;
        config.selected = selected;
        config.is_default = isDefault;
        return config;
    }

    /**
     * Calls onDestory on the singleton manager, then rebuilds its channels from a fresh config
     * that uses the game activity as context; enable false turns payment off.
     */
    private void recreateChannels(boolean enable, ZenPaymentChannelConfig... channels) {
        ZenPaymentChannelManager.getInstance().onDestory();
        ZenPaymentChannelManagerConfig config = new ZenPaymentChannelManagerConfig();
        config.context = game;
        config.channel_configs = Arrays.asList(channels);
        config.enable = enable;
        ZenPaymentChannelManager.getInstance().createChannelsFromConfig(config);
    }

    @Test
    public void theSelectedChannelElseTheDefaultTakesThePurchase() throws Exception {
        // The Google Play config stays default but unselected, while the selected entry names a
        // class that does not exist. The purchase still gets the Google Play answer "no available
        // SKU", because receiveProducts never ran in this test.
        ZenPaymentChannelConfig googlePlay = GameApplication.getChannelConfig();
        googlePlay.selected = false;
        googlePlay.is_default = true;
        recreateChannels(true, googlePlay, channel("com.example.NoSuchChannel", true, false));
        ZenSDKJNIBridge.Purchase("coins_100");
        assertEquals("1, {\"failReason\":\"no available SKU\"}", awaitNative("NativeDidCompletedTransaction"));

        // With only the missing class configured there is nothing to fall back on: the answer is
        // status 2 "no payment channel", and an alert titled "Purchase" is shown.
        recreateChannels(true, channel("com.example.NoSuchChannel", true, false));
        ZenSDKJNIBridge.Purchase("coins_100");
        Wait.until(() -> nativeCalls("NativeDidCompletedTransaction").size() == 2);
        assertEquals("2, {\"failReason\":\"no payment channel\"}", nativeCalls("NativeDidCompletedTransaction").get(1));
        assertEquals("Purchase", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // With the manager disabled, the purchase is refused with status 1 "payment is not
        // enabled" even though a valid channel is configured.
        recreateChannels(false, GameApplication.getChannelConfig());
        ZenSDKJNIBridge.Purchase("coins_100");
        Wait.until(() -> nativeCalls("NativeDidCompletedTransaction").size() == 3);
        assertEquals("1, {\"failReason\":\"payment is not enabled\"}", nativeCalls("NativeDidCompletedTransaction").get(2));
    }
}
