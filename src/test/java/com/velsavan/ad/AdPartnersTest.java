/*
 * Starts the SDK against a local server with a stored ad config that names several partners, then
 * checks which partners start, how their interstitials, rewarded videos and banners show, how the
 * waterfall ranks cached ads, and how a banned flag stops a partner. The setup waits until every
 * name in PARTNERS reports ready, so each test begins with all of them usable. The enable and
 * showAndClose helpers are shared by the show tests and rely on AdsTest.RecordingListener turning
 * callbacks into strings that the tests poll for.
 */
package com.velsavan.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.ad.adapter.applovin.ApplovinSdkInitialized;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;
import com.velsavan.core.message.SdkConfigLoadedEvent;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.Fixtures;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.Host;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Wait;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import standin.ads.StandInAdActivity;

/**
 * The ads with a stored config that names every partner: AppLovin's zone ads, AdColony, Vungle,
 * Google Ad Manager, the debug partner, and one (facebook) that is not in the build.
 */
@RunWith(FreshSandboxRunner.class)
public class AdPartnersTest {
    /**
     * Partners the setup waits on. facebook is left out because it gets no runtime (see the first
     * test), so it would never report ready and the setup wait would not end.
     */
    private static final String[] PARTNERS = {"applovin", "applovinMax", "zendebug", "adcolony", "vungle", "googleAdManager"};
    private SdkServer server;
    private AdPartnerManager partners;

    @Before
    public void start() throws Exception {
        // The config is stored before the server and SDK start, so the startup reads this partner
        // list.
        Fixtures.storeAdConfig(Fixtures.read("ad/partners_ad_config.json"));
        server = SdkStart.startServer();
        SdkStart.initZenApp(false);
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // Hands the SDK a set-up main activity; the banner test later looks for its text through
        // AdManager.getActivity().
        ZenApp.INSTANCE.initOnMainActivityCreated(main);
        partners = AdManager.getInstance().getPartnerManager();
        // Returns false as soon as any listed partner is not ready, so the wait ends only when all
        // six are ready at once.
        Wait.until(() -> {
            for (String partner : PARTNERS) {
                if (!partners.isPartnerIsReadyToUse(partner)) {
                    return false;
                }
            }
            return true;
        });
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Registers a recording listener, turns the ad type on and waits until the slot exists and
     * holds exactly the given number of cached ads. A cache that settles at any other count keeps
     * the wait going, so the count must match what the config fills.
     */
    private static AdsTest.RecordingListener enable(String adType, String slot, int cached) throws InterruptedException {
        AdsTest.RecordingListener listener = new AdsTest.RecordingListener();
        AdManager.getInstance().addAdListener(adType, listener);
        AdManager.getInstance().setAdTypeEnabled(adType, true);
        Wait.until(() -> AdManager.getInstance().getPlacementManagerByType(adType).getPlacement(slot) != null
                && AdManager.getInstance().getPlacementManagerByType(adType).getPlacement(slot).getCachedCount() == cached);
        return listener;
    }

    private static void showAndClose(String adType, String expectedText) throws InterruptedException {
        // Idles for 2100 ms, just over the two seconds within which AdsTest shows a second
        // interstitial being refused, so back-to-back calls here are not throttled.
        Wait.idleFor(2100);
        // The expected text doubles as the custom parameter, which is why the tests later wait for
        // "closed default <text> ...".
        AdManager.getInstance().showAdOnWorker(adType, "default", expectedText, null);
        StandInAdActivity ad = Host.launchStarted(StandInAdActivity.class);
        assertNotNull(Host.findText(ad, expectedText));
        Host.tap(ad, "Close");
    }

    @Test
    public void partnersOfTheConfigStartAndThoseNotInTheBuildAreSkipped() {
        // The adgroup id 500 and the max mediation provider come from the stored config; the
        // AppLovin init event is read back as a sticky event after the fact.
        assertEquals(500, AdConfigManager.getInstance().getAdgroupId());
        assertNull(partners.getPartnerRuntime("facebook"));
        assertEquals("max", partners.getMediationProvider());
        assertEquals("US", EventBus.getDefault().getStickyEvent(ApplovinSdkInitialized.class).countryCode);
    }

    @Test
    public void zoneAndVungleInterstitialsShowInEcpmOrder() throws Exception {
        // Two cached ads; the zone ad must show first and the Vungle ad second, the order the test
        // expects from their eCPMs.
        AdsTest.RecordingListener listener = enable("interstitial", "default", 2);
        showAndClose("interstitial", "Ad AppLovin zone-inter-1");
        // Waiting for the close before the next show keeps the second show from meeting an ad that
        // is still open.
        Wait.until(() -> listener.events.contains("closed default Ad AppLovin zone-inter-1 false"));
        showAndClose("interstitial", "Ad Vungle vungle-inter-1");
        Wait.until(() -> listener.events.contains("closed default Ad Vungle vungle-inter-1 false"));
    }

    @Test
    public void zoneAdColonyAndVungleRewardedVideosReward() throws Exception {
        // Three ads must be cached, one per partner, before the loop shows them in the expected
        // order.
        AdsTest.RecordingListener listener = enable("rewardedVideo", "default", 3);
        for (String ad : new String[]{"Ad AppLovin zone-rv-1", "Ad Vungle vungle-rv-1", "Ad AdColony adc-rv-1"}) {
            showAndClose("rewardedVideo", ad);
            // The trailing true is the rewarded flag from onAdClosed, so each of the three
            // partners must pay the reward.
            Wait.until(() -> listener.events.contains("closed default " + ad + " true"));
        }
    }

    @Test
    public void zoneBannerShowsAt42Dp() throws Exception {
        AdsTest.RecordingListener listener = new AdsTest.RecordingListener();
        AdManager.getInstance().addBannerListener(listener);
        // The zone banner reports a height of 42, against the 50 that AdsTest expects for
        // showBanner(0).
        AdManager.getInstance().showBanner(1);
        Wait.until(() -> listener.events.contains("height 42"));
        Wait.until(() -> Host.findText(AdManager.getInstance().getActivity(), "Banner zone-banner-1") != null);
    }

    @Test
    public void waterfallKeepsTheBestAdsPicksAmongTiesAndSlotSwitchesAreKept() throws Exception {
        // The level slot has to exist before its own switch can be set, so the type is turned on
        // first and the slot awaited.
        AdManager.getInstance().setAdTypeEnabled("interstitial", true);
        Wait.until(() -> AdManager.getInstance().getInterstitialManager().getPlacement("level") != null);
        AdManager.getInstance().setInterstitialEnabled("level", true);
        enable("interstitial", "level", 2);
        Placement level = AdManager.getInstance().getInterstitialManager().getPlacement("level");
        Set<String> top = new HashSet<>();
        // Draws the top ad 40 times. With two cached ads tied at eCPM 5.0, the picks should land
        // on both, so the set holds both ids; a pick that always chose the same ad would leave one
        // id and fail the assert.
        for (int i = 0; i < 40; i++) {
            top.add(level.getTopAdInstance().adunit.id);
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("dbg-a", "adc-inter-1")), top);
        // Every cached ad carries eCPM 5.0, the tie the draw above depends on.
        for (AdInstance cached : level.getAdInstanceArray()) {
            assertEquals(5.0f, cached.getEcpm(), 0);
        }

        // Turning the slot off must end hasInterstitial and also be stored under
        // interstitial_level; the read below defaults to true, so a missing key keeps the wait
        // going.
        AdManager.getInstance().setInterstitialEnabled("level", false);
        Wait.until(() -> !AdManager.getInstance().isInterstitialEnabled("level"));
        assertFalse(AdManager.getInstance().hasInterstitial("level"));
        // The placement saves its switch just after it sets it.
        Wait.until(() -> !RuntimeEnvironment.getApplication().getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE)
                .getBoolean("interstitial_level", true));
    }

    @Test
    public void aPartnerBannedInItsConfigIsNotStarted() throws Exception {
        PartnerInstance adcolony = partners.getPartnerRuntime("adcolony");
        // The Gson round trip yields a separate AdPartner, so setting banned leaves the running
        // AdColony partner's config untouched.
        AdPartner config = new Gson().fromJson(new Gson().toJson(adcolony.getAdPartner()), AdPartner.class);
        config.banned = true;
        // A fresh instance of the same partner class, built by its no-argument constructor, so the
        // banned config meets an unstarted partner.
        PartnerInstance fresh = adcolony.getClass().getDeclaredConstructor().newInstance();
        CompletableFuture<Boolean> started = new CompletableFuture<>();
        // init reports its outcome through the callback; completing the future with it lets the
        // test read the result.
        fresh.init(RuntimeEnvironment.getApplication(), config, started::complete);
        // Waits with the main looper running: the ad worker may be waiting on it (the advertising id's service).
        Wait.until(started::isDone);
        // A banned config must report failure, leave the partner uninitialized and mark it banned.
        assertFalse(started.get());
        assertFalse(fresh.initialized);
        assertTrue(fresh.getIsBanned());
    }

    @Test
    public void aPartnerBannedByANewerConfigLoadsNothing() throws Exception {
        // AdColony starts enabled, then a sticky config event arrives whose ZENAd section is the
        // same fixture with the partner entry at index 2, which the test expects to be AdColony,
        // marked banned.
        assertTrue(partners.isPartnerEnabled("adcolony"));
        JsonObject sdkConfig = new JsonObject();
        JsonObject adConfig = JsonParser.parseString(Fixtures.read("ad/partners_ad_config.json")).getAsJsonObject();
        adConfig.getAsJsonArray("partners").get(2).getAsJsonObject().addProperty("banned", true);
        sdkConfig.add("ZENAd", adConfig);
        EventBus.getDefault().postSticky(new SdkConfigLoadedEvent(sdkConfig));
        Wait.until(() -> !partners.isPartnerEnabled("adcolony"));
        assertTrue(partners.getPartnerRuntime("adcolony").getIsBanned());
        // Only the banned partner is switched off; Vungle stays enabled.
        assertTrue(partners.isPartnerEnabled("vungle"));
    }
}
