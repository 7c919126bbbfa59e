/*
 * Exercises the tracking module end to end after ZenApp has started against a fresh SdkServer.
 * Game calls through ZenTrackingManager and ZenSDKJNIBridge become server packages and Adjust
 * events, and ad revenue messages posted on EventBus feed Firebase running totals and Adjust ad
 * revenue. Adjust deeplinks reach a listener and get tracked, user profile and LTV data come from
 * the server, and a remote config switch uploads cached logs. Each test runs in its own sandbox,
 * so preferences written before initZenApp act as state stored by an earlier run.
 */
package com.velsavan.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.brilano.tracking.ZenTrackingManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.brilano.tortanix.ZenSDKJNIBridge;
import com.tortanix.connect.TrackingWrapper;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.util.ZenSharedPreferences;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Tracked;
import com.velsavan.testing.Wait;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.manager.internal.TKNetworkUtils;
import com.velsavan.tracking.manager.userltv.TKUserLTVStatisticResponse;
import com.velsavan.tracking.manager.userprofile.TKUserProfileReader;
import com.velsavan.tracking.message.AdRevenuePaidDetailMessage;
import com.velsavan.tracking.message.AdRevenuePaidMessage;
import com.velsavan.tracking.model.po.TKEvent;
import com.velsavan.tracking.provider.adjust.TKProviderAdjust;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(FreshSandboxRunner.class)
public class TrackingIntegrationTest {
    private SdkServer server;

    @Before
    public void startServer() throws Exception {
        server = SdkStart.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void gameTrackingCallsReachTheTrackingModule() throws Exception {
        SdkStart.initZenApp(false);
        // TrackingWrapper is registered with ZenTrackingManager before any game call, so that the
        // calls below reach the tracking module as the assertions expect.
        ZenTrackingManager.getInstance().RegisterTrackingProvider(new TrackingWrapper());
        ZenTrackingManager game = ZenTrackingManager.getInstance();
        game.onEventSocialLogin("user-42", "android-1");
        game.onEventPurchase("coins_100", "order-1", 0.99f, "USD", "user-42", "android-1");
        game.logLevelAchieveEvent("10", "user-42", "android-1");
        game.logAdImpressionEvent("applovin");
        game.logAdClickEvent("applovin");
        HashMap<String, String> map = new HashMap<>();
        map.put("where", "shop");
        game.onEventCommon("open_shop", map);
        game.setUserProperty("vip", "gold");
        new ZenSDKJNIBridge().TrackEventCompleteTutorial("tutorial_1", "", true);
        new ZenSDKJNIBridge().TrackEventUnlockAchievement("first_fish");

        // The user id is checked right away, with no waiting, while the server packages below are
        // awaited because they arrive later.
        assertEquals("user-42", ZenRuntimeProperties.getUserId());
        assertEquals("user-42", Tracked.awaitPackage(server, "login").get("userId").getAsString());
        assertEquals("coins_100", Tracked.awaitPackage(server, "purchase").getAsJsonObject("eventParams").get("productId").getAsString());
        // The level is passed as the string "10", but the package is expected to carry it as a
        // number, which is why getAsInt is used.
        assertEquals(10, Tracked.awaitPackage(server, "level_achieved").getAsJsonObject("eventParams").get("level").getAsInt());
        assertEquals("applovin", Tracked.awaitPackage(server, "ztk_ad_impression").getAsJsonObject("eventParams").get("adType").getAsString());
        Tracked.awaitPackage(server, "ztk_ad_click");
        assertEquals("shop", Tracked.awaitPackage(server, "open_shop").getAsJsonObject("eventParams").get("where").getAsString());
        assertEquals("gold", Tracked.awaitPackage(server, "user_property").getAsJsonObject("eventParams").get("vip").getAsString());
        assertEquals("tutorial_1", Tracked.awaitPackage(server, "tutorial_complete").getAsJsonObject("eventParams").get("contentId").getAsString());
        assertEquals("first_fish", Tracked.awaitPackage(server, "unlock_achievement").getAsJsonObject("eventParams").get("achievementId").getAsString());
        // Besides its server package, the purchase reaches Adjust under the adj_purchase token,
        // carrying the order id.
        assertEquals("order-1", Tracked.adjust("adj_purchase").getOrderId());
    }

    @Test
    public void adRevenueFeedsFirebaseTotalsAtTheirThresholdsAndAdjustAdRevenue() throws Exception {
        SdkStart.initZenApp(false);
        // The Firebase asserts run directly after post, with no wait, so the test expects the
        // message to be fully handled inside post.
        EventBus.getDefault().post(new AdRevenuePaidDetailMessage(0.04, "max", "AppLovin", "INTER", "max-inter-high"));
        assertNotNull(Tracked.firebase("ad_impression"));
        // After 0.04, Total_Ads_Revenue_001 has fired with 0.04 and its stored total is back to
        // 0.0, while Total_Ads_Revenue_01 has not fired and still holds 0.04 in tk_firebase.
        assertEquals(0.04, Tracked.firebase("Total_Ads_Revenue_001").params.getDouble("value"), 1e-9);
        assertNull(Tracked.firebase("Total_Ads_Revenue_01"));
        ZenSharedPreferences totals = new ZenSharedPreferences(RuntimeEnvironment.getApplication().getSharedPreferences("tk_firebase", Context.MODE_PRIVATE));
        assertEquals(0.04, totals.getDouble("Total_Ads_Revenue_01", -1), 1e-9);
        assertEquals(0.0, totals.getDouble("Total_Ads_Revenue_001", -1), 1e-9);

        EventBus.getDefault().post(new AdRevenuePaidMessage(0.07));
        // 0.04 + 0.07 = 0.11 is the accumulated total that Total_Ads_Revenue_01 reports once it
        // fires.
        assertEquals(0.11, Tracked.firebase("Total_Ads_Revenue_01").params.getDouble("value"), 1e-9);

        JsonObject params = new JsonObject();
        params.addProperty("revenue", 0.012);
        params.addProperty("adunit", "max-inter-high");
        params.addProperty("slot", "level_end");
        JsonObject mediation = new JsonObject();
        mediation.addProperty("provider", "max");
        mediation.addProperty("networkName", "AppLovin");
        params.add("mediationInfo", mediation);
        // Sent to the adjust provider only; the params supply the revenue, ad unit, slot and
        // mediation info that make up the AdjustAdRevenue checked below.
        TKManager.getInstance().trackEventByProvider("adjust", new TKEvent("interstitial_revenue_paid", params));
        AdjustAdRevenue revenue = Adjust.getTrackedAdRevenues().get(0);
        // Provider max with network AppLovin is expected to map to the source applovin_max_sdk,
        // and the slot becomes the placement.
        assertEquals("applovin_max_sdk", revenue.getSource());
        assertEquals(0.012, revenue.getRevenue(), 1e-9);
        assertEquals("level_end", revenue.getAdRevenuePlacement());
    }

    @Test
    public void adjustDeeplinksReachTheAppAndAdjust() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        // Set before initZenApp so that the listener is in place when Adjust delivers the deferred
        // deeplink.
        TKProviderAdjust.setTkAdjustListener(received::set);
        SdkStart.initZenApp(false);
        // The Adjust id starts empty and reaches ZenRuntimeProperties asynchronously, so the test
        // waits for it.
        Wait.until(() -> !ZenRuntimeProperties.getAdjustId().isEmpty());
        assertEquals(Adjust.getAdid(), ZenRuntimeProperties.getAdjustId());

        Adjust.deliverDeferredDeeplink(Uri.parse("fishgame://promo?id=7"));
        Wait.until(() -> received.get() != null);
        assertEquals("fishgame://promo?id=7", received.get());
        Tracked.awaitPackage(server, "adjust_deeplink_resp");

        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("fishgame://launch"));
        Activity activity = Robolectric.buildActivity(Activity.class, launch).create().get();
        ZenApp.INSTANCE.initOnMainActivityCreated(activity);
        ZenApp.INSTANCE.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("fishgame://again")));
        ZenApp.INSTANCE.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")));
        Wait.until(() -> Adjust.getOpenedUrls().size() == 2);
        assertEquals("fishgame://launch", Adjust.getOpenedUrls().get(0).toString());
        assertEquals("fishgame://again", Adjust.getOpenedUrls().get(1).toString());
        Wait.until(() -> Tracked.packages(server, "adjust_deeplink_launch").size() == 2);
    }

    @Test
    public void userProfileAndLtvComeFromTheServerAndLtvIsCached() throws Exception {
        // Written before the start, so the SDK finds user-9 as a stored user id.
        RuntimeEnvironment.getApplication().getSharedPreferences("zencore_pref", Context.MODE_PRIVATE).edit().putString("userId", "user-9").commit();
        SdkStart.initZenApp(false);
        // A purchase is tracked and awaited before the profile is read, and the profile is
        // expected to show payback as true.
        TKManager.getInstance().trackStandardPurchase(4.99f, "USD", new JsonObject());
        Tracked.awaitPackage(server, "purchase");

        TKUserProfileReader.TKUserProfile profile = new TKUserProfileReader(RuntimeEnvironment.getApplication()).loadUserProfile();
        assertTrue(profile.isValid());
        assertTrue(profile.payback);
        // events is indexed from 0, so this checks the profile's second event.
        assertEquals("payer_user", profile.events.get(1).event_name);

        Context context = RuntimeEnvironment.getApplication();
        // The LTV request goes to TKNetworkUtils' base URL followed by user_ltv_statistic.
        TKUserLTVStatisticResponse ltv = TKUserLTVStatisticResponse.loadUserLTVStatisticResponse(context, TKNetworkUtils.getBaseUrl() + "user_ltv_statistic").get();
        assertEquals("US", ltv.country);
        assertEquals(0.9f, ltv.previous_oneday_ad_ltv.get(0).revenue_threshold, 1e-6);
        // Saving and then reloading the cache must keep server_unix_time unchanged.
        assertTrue(TKUserLTVStatisticResponse.saveUserLTVStatisticResponseToCache(context, ltv));
        assertEquals(ltv.server_unix_time, TKUserLTVStatisticResponse.loadUserLTVStatisticResponseFromCache(context).server_unix_time);
    }

    @Test
    public void remoteConfigSwitchUploadsTheLogsToStorage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("zencore_pref", Context.MODE_PRIVATE).edit().putString("userId", "user-5").commit();
        File logs = new File(context.getCacheDir(), "logs");
        logs.mkdirs();
        // Writes 60 * 1024 = 61440 zero bytes into cache/logs, giving the upload a file to pack.
        try (FileOutputStream out = new FileOutputStream(new File(logs, "2026-01-01.log"))) {
            out.write(new byte[60 * 1024]);
        }
        // Set before the start, so the switch is already on when the SDK reads its remote config.
        FirebaseRemoteConfig.setServerValue("sdklog_upload", true);
        SdkStart.initZenApp(false);
        // The zip is expected under the app's files directory, in a path built from the user id
        // user-5 set above.
        File uploaded = new File(context.getFilesDir(), "firebase-storage/logs/android/user-5/logs.zip");
        Wait.until(uploaded::isFile);
    }
}
