/*
 * Runs the whole program in a fresh sandbox for each test. Before each test the SDK server starts,
 * the game is launched and the test waits until the applovinMax partner is ready, and the server
 * stops afterwards. Tests then drive the SDK's singletons or the launcher's lifecycle, and check
 * what the server received, what Adjust kept, or the exact text of the script calls that reached
 * the game.
 */
package net.brilano;

import static com.velsavan.testing.GameCalls.receivedScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;


import com.adjust.sdk.Adjust;
import com.brilano.tracking.ZenTrackingManager;
import com.velsavan.ad.AdManager;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.Host;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Tracked;
import com.velsavan.testing.Wait;
import com.velsavan.testing.FreshSandboxRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.ads.StandInAdActivity;

/**
 * The program as the manifest joins it: GameApplication, then the launcher ZenGameActivity.
 */
@RunWith(FreshSandboxRunner.class)
@Config(application = GameApplication.class)
public class GameStartTest {
    /**
     * Started anew before each test and stopped after it, and tests read the requests it received.
     */
    private SdkServer server;
    private ActivityController<ZenGameActivity> launcher;

    @Before
    public void start() throws Exception {
        server = SdkStart.startServer();
        launcher = SdkStart.launchGame(null);
        // Each test starts once the applovinMax partner reports ready, so ad calls in a test don't
        // race its setup.
        Wait.until(() -> AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("applovinMax"));
    }

    @After
    public void stop() {
        server.stop();
    }


    @Test
    public void theAppStartsTheSdkAndTheLauncherStartsItsModules() throws Exception {
        assertEquals(AppConfig.Platform.GOOGLE_PLAY, GameApplication.appConfig.getPlatform());
        assertEquals("Fish", GameApplication.appConfig.getAppName());
        // ZenGameActivity.app points at the running launcher, and the last test checks that it is
        // null again after destroy.
        assertSame(launcher.get(), ZenGameActivity.app);
        assertTrue(ZenApp.INSTANCE.getSDKModule(SDKModule.ModuleType.ZENTracking).isReady());
        assertSame(launcher.get(), AdManager.getInstance().getActivity());
        // The SDK's config request and the ad_timer_start tracking package reach the server
        // asynchronously, so both are awaited rather than asserted.
        Wait.until(() -> !server.requests("/api3/sdk_config").isEmpty());
        Tracked.awaitPackage(server, "ad_timer_start");

        ZenTrackingManager.getInstance().onEventSocialLogin("player-1", "android-1");
        Tracked.awaitPackage(server, "login");
        assertEquals("player-1", ZenRuntimeProperties.getUserId());
    }

    @Test
    public void adsReachTheGame() throws Exception {
        AdManager.getInstance().setAdTypeEnabled("interstitial", true);
        AdManager.getInstance().setAdTypeEnabled("rewardedVideo", true);
        // Both ad types for the default placement must be loaded before they can be shown.
        Wait.until(() -> AdManager.getInstance().hasInterstitial("default") && AdManager.getInstance().hasRewardedVideo("default"));

        AdManager.getInstance().showInterstitial("default", "level_end");
        Host.tap(Host.launchStarted(StandInAdActivity.class), "Close");
        // The interstitial closes with false as its last argument and the rewarded video below
        // closes with true; opened is checked after closed has arrived.
        Wait.until(() -> receivedScript("onZenAd3InterstitialAdClosed(\"default\", \"level_end\", false)"));
        assertTrue(receivedScript("onZenAd3InterstitialAdOpened(\"default\", \"level_end\")"));

        // More than two seconds pass between one ad's close and the next show.
        Wait.idleFor(2100);
        AdManager.getInstance().showRewardedVideo("default", "coins");
        Host.tap(Host.launchStarted(StandInAdActivity.class), "Close");
        Wait.until(() -> receivedScript("onZenAd3RewardedVideoAdClosed(\"default\", \"coins\", true)"));

        Wait.idleFor(2100);
        AdManager.getInstance().showAppOpen("default", "launch");
        Wait.until(() -> receivedScript("onZenAd3AppOpenAdOpenFailed(\"default\", \"launch\")"));

        AdManager.getInstance().showBanner(0);
        Wait.until(() -> receivedScript("onZenAd3BannerAdHeightChanged(\"50\")"));
    }

    @Test
    public void adjustsDeeplinkReachesTheGameEscaped() throws Exception {
        Adjust.deliverDeferredDeeplink(Uri.parse("fishgame://promo?note=\"a\\b\""));
        // Quotes and backslashes are escaped in the script call, so the link's text note="a\b"
        // arrives inside the quoted argument as note=\"a\\b\".
        Wait.until(() -> receivedScript("onZenTrackingAdjustDeeplinkResponse(\"fishgame://promo?note=\\\"a\\\\b\\\"\")"));
    }

    @Test
    public void theLaunchersLifecycleIsForwarded() throws Exception {
        Intent deeplink = new Intent(Intent.ACTION_VIEW, Uri.parse("fishgame://event/7"));
        // A new intent replaces the launcher's intent, and its URL reaches Adjust as an opened URL
        // asynchronously.
        launcher.newIntent(deeplink);
        assertSame(deeplink, launcher.get().getIntent());
        Wait.until(() -> !Adjust.getOpenedUrls().isEmpty());
        assertEquals("fishgame://event/7", Adjust.getOpenedUrls().get(0).toString());

        // Stopping the launcher makes AdManager report the app inactive and starting it again
        // makes it active, and both changes are awaited.
        launcher.pause().stop();
        Wait.until(() -> !AdManager.getInstance().isAppActive());
        launcher.start().resume();
        Wait.until(() -> AdManager.getInstance().isAppActive());

        ZenTrackingManager before = ZenTrackingManager.getInstance();
        // Destroying the launcher gives a new ZenTrackingManager instance and clears
        // ZenGameActivity.app.
        launcher.pause().stop().destroy();
        assertNotSame(before, ZenTrackingManager.getInstance());
        assertEquals(null, ZenGameActivity.app);
    }
}
