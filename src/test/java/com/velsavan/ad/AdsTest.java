/*
 * Starts the SDK against a local server with the config that ships with the app and checks
 * AdManager's show paths with AppLovin MAX ads: interstitial, rewarded video, app open with a
 * timeout, banner, cross promotion and revenue reporting. RecordingListener turns each callback
 * into a string that the tests poll with Wait.until, and RevenueMessages collects revenue messages
 * from EventBus. The setup waits for applovinMax to be ready, and the server is stopped after each
 * test.
 */
package com.velsavan.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.tracking.recorder.AdRevenueTimeRecorder;
import com.velsavan.core.ZenApp;
import com.velsavan.crosspromote.CrossPromoteActivity;
import com.velsavan.crosspromote.CrossPromoteManager;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.Host;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Tracked;
import com.velsavan.testing.Wait;
import com.velsavan.tracking.message.AdRevenuePaidDetailMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ads.StandInAdActivity;

/**
 * The ads with the config that ships with the app (the SDK config's ZENAd section): MAX ads of
 * the AppLovin partner.
 */
@RunWith(FreshSandboxRunner.class)
public class AdsTest {
    private SdkServer server;
    private Activity main;

    /**
     * Records events as "opened <slot> <params>", "openFailed <slot> <params>", "closed <slot>
     * <params> <rewarded>" and "height <n>", and serves as the listener for every ad type
     * including banners.
     */
    public static class RecordingListener implements AdBannerListener {
        /**
         * A copy-on-write list lets callbacks add while the test thread checks it with contains or
         * get.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onAdOpened(String slot, String customParams) {
            events.add("opened " + slot + " " + customParams);
        }

        @Override
        public void onAdOpenFailed(String slot, String customParams) {
            events.add("openFailed " + slot + " " + customParams);
        }

        @Override
        public void onAdClosed(String slot, String customParams, boolean rewarded) {
            events.add("closed " + slot + " " + customParams + " " + rewarded);
        }

        @Override
        public void onAdHeightChanged(int height) {
            events.add("height " + height);
        }
    }

    public static class RevenueMessages {
        final List<AdRevenuePaidDetailMessage> received = new CopyOnWriteArrayList<>();

        /**
         * Receives messages only while the test has registered the object with EventBus.
         */
        @Subscribe
        public void onRevenue(AdRevenuePaidDetailMessage message) {
            received.add(message);
        }
    }

    @Before
    public void start() throws Exception {
        server = SdkStart.startServer();
        SdkStart.initZenApp(false);
        main = Robolectric.buildActivity(Activity.class).setup().get();
        ZenApp.INSTANCE.initOnMainActivityCreated(main);
        Wait.until(() -> AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("applovinMax"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Registers a listener, turns the type on and waits until the default slot has an ad, so a
     * show that follows finds one cached.
     */
    private static RecordingListener enable(String adType) throws InterruptedException {
        RecordingListener listener = new RecordingListener();
        AdManager.getInstance().addAdListener(adType, listener);
        AdManager.getInstance().setAdTypeEnabled(adType, true);
        Wait.until(() -> AdManager.getInstance().hasAd(adType, "default"));
        return listener;
    }

    @Test
    public void interstitialShowsTheBestAdAndASecondShowWithinTwoSecondsIsRefused() throws Exception {
        RecordingListener listener = enable("interstitial");
        // The best cached interstitial has eCPM 12.0; the revenue test below expects 12 / 1000 =
        // 0.012 per impression.
        assertEquals(12.0f, AdManager.getInstance().getInterstitialEcpm("default"), 0.001f);

        // The second call comes within two seconds of the first, so it must end in openFailed with
        // "again" while the first shows with "level_end".
        AdManager.getInstance().showInterstitial("default", "level_end");
        AdManager.getInstance().showInterstitial("default", "again");
        StandInAdActivity ad = Host.launchStarted(StandInAdActivity.class);
        assertTrue(Host.findText(ad, "Ad AppLovin max-inter-high\ndefault") != null);
        Wait.until(() -> listener.events.contains("opened default level_end"));
        // isShowing stays true while the ad screen is open and turns false after Close.
        assertTrue(AdManager.getInstance().isShowing());
        Host.tap(ad, "Close");
        Wait.until(() -> listener.events.contains("closed default level_end false"));
        assertTrue(listener.events.contains("openFailed default again"));
        assertFalse(AdManager.getInstance().isShowing());
    }

    @Test
    public void showWithNothingCachedFails() throws Exception {
        RecordingListener listener = new RecordingListener();
        AdManager.getInstance().addRewardedVideoListener(listener);
        // No ad type was enabled, so nothing is cached and the show must fail at once.
        AdManager.getInstance().showRewardedVideo("default", "shop");
        Wait.until(() -> listener.events.contains("openFailed default shop"));
    }

    @Test
    public void rewardedVideoClosesWithTheReward() throws Exception {
        RecordingListener listener = enable("rewardedVideo");
        AdManager.getInstance().showRewardedVideo("default", "coins");
        StandInAdActivity ad = Host.launchStarted(StandInAdActivity.class);
        Host.tap(ad, "Close");
        Wait.until(() -> listener.events.contains("closed default coins true"));
        // The open event must come first, before the rewarded close.
        assertEquals("opened default coins", listener.events.get(0));
    }

    @Test
    public void appOpenWithTimeoutWaitsForItsLoad() throws Exception {
        RecordingListener listener = new RecordingListener();
        AdManager.getInstance().addAppOpenListener(listener);
        AdManager.getInstance().setAdTypeEnabled("appOpen", true);
        // The request comes before any app-open ad has loaded; the test expects it to wait for the
        // load within the timeout and then show.
        AdManager.getInstance().showAppOpenWithTimeout("default", "launch", 5);
        StandInAdActivity ad = Host.launchStarted(StandInAdActivity.class);
        Host.tap(ad, "Close");
        Wait.until(() -> listener.events.contains("closed default launch false"));
    }

    @Test
    public void aTimedAppOpenRequestRightAfterAnotherStillShows() throws Exception {
        RecordingListener listener = new RecordingListener();
        AdManager.getInstance().addAppOpenListener(listener);
        AdManager.getInstance().setAdTypeEnabled("appOpen", true);
        // Both pass the busy check before either polls, and the first gives up on its first round.
        new Handler(ZenApp.INSTANCE.getSDKLooper()).post(() -> {
            AdManager.getInstance().showAppOpenWithTimeout("default", "resume", -1);
            AdManager.getInstance().showAppOpenWithTimeout("default", "launch", 5);
        });
        Host.tap(Host.launchStarted(StandInAdActivity.class), "Close");
        // The second request, launch, must be the one that shows and closes.
        Wait.until(() -> listener.events.contains("closed default launch false"));
    }

    @Test
    public void aThrottledAppOpenRoundEndsTheWait() throws Exception {
        enable("interstitial");
        AdManager.getInstance().showAppOpenWithTimeout("default", "launch", 5);
        // appOpenShowing turns true while the timed request waits; showing an interstitial then
        // throttles the app-open round, and the wait must end with the flag false.
        Wait.until(() -> AdManager.getInstance().appOpenShowing);
        AdManager.getInstance().showInterstitial("default", "level_end");
        Wait.until(() -> !AdManager.getInstance().appOpenShowing);
    }

    @Test
    public void bannerShowsAtTheConfiguredHeightAndHides() throws Exception {
        RecordingListener listener = new RecordingListener();
        AdManager.getInstance().addBannerListener(listener);
        AdManager.getInstance().showBanner(0);
        Wait.until(() -> listener.events.contains("height 50"));
        Wait.until(() -> AdManager.getInstance().isBannerShowing());
        float density = main.getResources().getDisplayMetrics().density;
        // The pixel height is 50 dp times the density, for example 100 at a density of 2.0, within
        // half a pixel.
        assertEquals(50 * density, AdManager.getInstance().getBannerHeightInPixels(), 0.5f);
        Wait.until(() -> Host.findText(main, "Banner") != null);

        // Hiding reports a height of 0 and removes the banner text from the main activity.
        AdManager.getInstance().hideBanner();
        Wait.until(() -> listener.events.contains("height 0"));
        Wait.until(() -> Host.findText(main, "Banner") == null);
        assertEquals(0, AdManager.getInstance().getBannerHeight(), 0);
    }

    @Test
    public void unknownSlotsFallBackToDefaultAndTheTypeSwitchIsKept() throws Exception {
        enable("interstitial");
        // An unknown slot finds an ad through the default placement, yet its own enabled switch
        // reads false.
        assertTrue(AdManager.getInstance().hasInterstitial("unknown_slot"));
        assertFalse(AdManager.getInstance().isInterstitialEnabled("unknown_slot"));
        // Turning the type off must empty the default slot and be stored under
        // interstitial_enabled; the read defaults to true, so a missing key keeps the wait going.
        AdManager.getInstance().setAdTypeEnabled("interstitial", false);
        Wait.until(() -> !AdManager.getInstance().hasInterstitial("default"));
        // The ad worker saves the switch just after it sets it.
        Wait.until(() -> !RuntimeEnvironment.getApplication().getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE)
                .getBoolean("interstitial_enabled", true));
    }

    @Test
    public void crossPromotionShowsTheCachedPage() throws Exception {
        // Waits until the cross promotion is ready; the page must hold a WebView as its first
        // child and finish on Close.
        Wait.until(CrossPromoteManager.getInstance()::isReady);
        AdManager.getInstance().showCrossPromoteAd();
        CrossPromoteActivity page = Host.launchStarted(CrossPromoteActivity.class);
        assertTrue(page.getContainer().getChildAt(0) instanceof WebView);
        Host.tap(page, "Close");
        assertTrue(page.isFinishing());
    }

    @Test
    public void revenueIsPostedRecordedForTheDayAndSentToAdBi() throws Exception {
        RevenueMessages messages = new RevenueMessages();
        EventBus.getDefault().register(messages);
        enable("interstitial");
        AdManager.getInstance().showInterstitial("default", "level_end");
        // The ad is not closed here; the revenue message is expected once it shows.
        Host.launchStarted(StandInAdActivity.class);
        Wait.until(() -> !messages.received.isEmpty());
        // 0.012 matches the eCPM of 12.0 above divided by 1000, and the same amount must appear in
        // the day's interstitial total.
        assertEquals(0.012, messages.received.get(0).getRevenue(), 1e-9);
        assertEquals("AppLovin", messages.received.get(0).getNetworkName());
        assertEquals(0.012, AdRevenueTimeRecorder.Recorders.getDefaultDailyRecorder(main).getDailyRevenueForType("interstitial"), 1e-9);

        // The package sent to the server must carry the config's adgroup id, abtest version 1 and
        // the same revenue.
        JsonObject bi = Tracked.awaitPackage(server, "interstitial_revenue_paid");
        assertEquals(AdConfigManager.getInstance().getAdgroupId(), bi.get("adgroupId").getAsInt());
        assertEquals(1, bi.get("abtestVersion").getAsInt());
        assertEquals(0.012, bi.getAsJsonObject("eventParams").get("revenue").getAsDouble(), 1e-9);
        AdjustAdRevenue adjust = Adjust.getTrackedAdRevenues().get(0);
        // Adjust must also receive the first ad revenue, from network AppLovin with amount 0.012.
        assertEquals("AppLovin 0.012", adjust.getAdRevenueNetwork() + " " + adjust.getRevenue());
    }
}
