/*
 * Checks how the tracking module routes events once ZenApp has started against a fresh SdkServer
 * before each test. It covers which providers the bundled config creates, how TKWrapper's custom,
 * standard and once-only events reach the HTTP server, Firebase and Adjust, and how sends made
 * while the server is down are retried. Server packages are read through Tracked, whose awaits
 * move the Robolectric clock on so that queued sends run.
 */
package com.velsavan.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Tracked;
import com.velsavan.testing.Wait;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEvent;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.provider.adjust.TKProviderAdjust;
import com.velsavan.tracking.provider.firebase.TKProviderFirebaseWithLogUpload;
import com.velsavan.tracking.provider.http.TKProviderHTTP;
import com.velsavan.tracking.wrapper.TKWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

@RunWith(FreshSandboxRunner.class)
public class TrackingTest {
    private SdkServer server;

    /** A provider of another module, recording every event it gets. */
    public static class OtherModuleProvider extends TKProvider {
        /**
         * Event names in arrival order, so a test can count how many times an event arrived.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public boolean initWithModel(android.content.Context context, TKProviderModel model) {
            // The given model is set aside for one that names this provider and turns isAutoRecord
            // on, so that game_start reaches it without any entry in the config.
            TKProviderModel own = new TKProviderModel();
            own.provider = getProviderName();
            own.isAutoRecord = true;
            return super.initWithModel(context, own);
        }

        @Override
        public boolean trackEvent(TKEventRecorderModel model, String name, JsonObject parameters) {
            events.add(name);
            return true;
        }

        @Override
        public String getProviderName() {
            return "otherModule";
        }
    }

    @Before
    public void start() throws Exception {
        server = SdkStart.startServer();
        SdkStart.initZenApp(false);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void providersComeFromTheBundledConfigAndOthersCanRegister() {
        TKManager manager = TKManager.getInstance();
        assertTrue(manager.getProvider("sdkHTTP") instanceof TKProviderHTTP);
        assertTrue(manager.getProvider("firebase") instanceof TKProviderFirebaseWithLogUpload);
        assertTrue(manager.getProvider("adjust") instanceof TKProviderAdjust);

        OtherModuleProvider other = new OtherModuleProvider();
        manager.registerProvider(other);
        assertEquals(other, manager.getProvider("otherModule"));
        // A single event sent after registering must arrive exactly once.
        TKWrapper.trackEvent("game_start", "{}");
        assertEquals(1, other.events.size());
    }

    @Test
    public void customEventReachesHttpAndFirebaseAndInvalidJsonIsWrapped() throws Exception {
        TKWrapper.trackEvent("game_start", "{\"mode\":\"classic\"}");
        // Malformed params are not dropped: the raw text is expected under paramInvalidJson.
        TKWrapper.trackEvent("bad_params", "{not json");

        JsonObject pack = Tracked.awaitPackage(server, "game_start");
        assertEquals("classic", pack.getAsJsonObject("eventParams").get("mode").getAsString());
        // Besides its params, the package carries the app's package name and a logId.
        assertEquals("com.spacegame.fish", pack.get("packageName").getAsString());
        assertTrue(pack.has("logId"));
        assertEquals("classic", Tracked.firebase("game_start").params.getString("mode"));
        assertEquals("{not json", Tracked.awaitPackage(server, "bad_params").getAsJsonObject("eventParams").get("paramInvalidJson").getAsString());
        // game_start is a custom event, and no Adjust event is expected under that name.
        assertNull(Tracked.adjust("game_start"));
    }

    @Test
    public void standardEventsReachTheProvidersThatRecordThem() throws Exception {
        TKWrapper.trackStandardPurchase(1.99f, "USD", "{\"orderId\":\"order-7\"}");
        TKWrapper.trackStandardLevelAchieved(5, "{}");
        // Both level events reach the server, but only level 10 is expected under the Adjust token
        // adj_level10, and just once.
        TKWrapper.trackStandardLevelAchieved(10, "{}");
        TKWrapper.trackStandardAdImpression("interstitial", "{\"ecpm\":2.5}");
        TKWrapper.trackStandardAdClick("interstitial", "{}");
        TKWrapper.trackStandardTutorialBegin("intro", "{}");
        TKWrapper.trackStandardTutorialComplete("intro", "{}");
        TKWrapper.trackStandardUnlockAchievement("first_fish", "{}");

        assertEquals(1.99, Tracked.awaitPackage(server, "purchase").getAsJsonObject("eventParams").get("revenue").getAsDouble(), 0.001);
        Tracked.awaitPackage(server, "ztk_ad_click");
        assertEquals(2, Tracked.packages(server, "level_achieved").size());

        assertEquals("order-7", Tracked.adjust("adj_purchase").getOrderId());
        assertEquals(1, countAdjust("adj_level10"));
        // The ecpm of 2.5 in the params becomes an Adjust revenue of 0.0025, which is 2.5 / 1000.
        assertEquals(0.0025, Tracked.adjust("adj_ad_impression").getRevenue(), 1e-9);

        assertNotNull(Tracked.firebase("level_up"));
        assertNotNull(Tracked.firebase("tutorial_begin"));
        // In Firebase the key is achievement_id.
        assertEquals("first_fish", Tracked.firebase("unlock_achievement").params.getString("achievement_id"));
    }

    /**
     * Unlike Tracked.adjust, which returns only the first match, this counts every matching event,
     * so duplicates show up.
     */
    private static int countAdjust(String token) {
        int count = 0;
        for (com.adjust.sdk.AdjustEvent event : com.adjust.sdk.Adjust.getTrackedEvents()) {
            if (token.equals(event.getEventToken())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void onlyOnceEventIsSentOncePerInstall() throws Exception {
        TKWrapper.trackOnlyOnceEvent("first_open", "{}");
        // The second call must be dropped; after is tracked and awaited so that the count is read
        // only once a later event has reached the server.
        TKWrapper.trackOnlyOnceEvent("first_open", "{}");
        TKWrapper.trackEvent("after", "{}");
        Tracked.awaitPackage(server, "after");
        assertEquals(1, Tracked.packages(server, "first_open").size());
    }

    @Test
    public void sdkTrackerEventsGoOutThroughSdkHttp() throws Exception {
        // Sent by the SDK on its own during start, with no call from the test.
        JsonObject init = Tracked.awaitPackage(server, "tortanix_init");
        assertTrue(init.getAsJsonObject("eventParams").getAsJsonObject("sdkModules").has("ZENTracking"));
        // tortanix_init goes out through sdkHTTP but not to Firebase.
        assertNull(Tracked.firebase("tortanix_init"));
    }

    @Test
    public void failedSendsAreRetriedAndAcceptedPackagesNotSentAgain() throws Exception {
        // The server is stopped before tracking, so the three sends fail and stay queued.
        server.stop();
        for (int i = 0; i < 3; i++) {
            TKManager.getInstance().trackEventByProvider("sdkHTTP", new TKEvent("queued_" + i, new JsonObject()));
        }
        // Gives the failing sends 1.5 s of clock to be tried.
        Wait.idleFor(1500);
        // The new server is assigned to the field, so the @After method stops this instance.
        server = SdkStart.startServer();
        Wait.until(() -> Tracked.packages(server, "queued_2").size() == 1);
        // Another 3 s after queued_2 arrives lets any resend show up before each count is checked
        // to be exactly 1.
        Wait.idleFor(3000);
        for (int i = 0; i < 3; i++) {
            assertEquals(1, Tracked.packages(server, "queued_" + i).size());
        }
        // At least one request to /tracking/beta has a body starting with [, so the queued
        // packages go out together as a JSON array.
        assertTrue(server.requests("/tracking/beta").stream().anyMatch(r -> r.body.startsWith("[")));
    }
}
