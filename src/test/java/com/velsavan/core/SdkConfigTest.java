/*
 * Follows where ZenConfigManager's config comes from. At init it uses the bundled config
 * (adgroup_id 1, channel "googleplay"), unless a stored config in "zencore_pref" parses, in which
 * case the stored one replaces it. A fetch from /api3/sdk_config is stored and announced through a
 * sticky SdkConfigLoadedEvent. Other tests cover when reloads and channel changes cause a fetch,
 * and the result when no server runs.
 */
package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.config.ZenConfigManager;
import com.velsavan.core.message.SdkConfigLoadedEvent;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Wait;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(FreshSandboxRunner.class)
public class SdkConfigTest {
    private SdkServer server;

    public static class ConfigEvents {
        /**
         * Volatile because the test thread polls it while the event is delivered. Sticky
         * subscription also delivers an event that was posted before register was called.
         */
        volatile SdkConfigLoadedEvent loaded;

        @Subscribe(sticky = true)
        public void onLoaded(SdkConfigLoadedEvent event) {
            loaded = event;
        }
    }

    @After
    public void stopServer() {
        // Only some tests start a server, so it may still be null here.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The ZENAd adgroup_id is the value the tests use to tell which config source is active.
     */
    private static int adgroupId() {
        return ZenConfigManager.getInstance().getConfig(SDKModule.ModuleType.ZENAd).get("adgroup_id").getAsInt();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zencore_pref", Context.MODE_PRIVATE);
    }

    @Test
    public void bundledConfigFirstThenServerConfigIsFetchedAndStoredOnMainActivity() throws Exception {
        server = SdkStart.startServer();
        SdkStart.initZenApp(false);
        assertEquals(1, adgroupId());
        assertEquals("googleplay", ZenApp.INSTANCE.getChannel());

        ConfigEvents events = new ConfigEvents();
        EventBus.getDefault().register(events);
        // The server fetch happens when the main activity is created, and only create() is run on
        // this activity.
        ZenApp.INSTANCE.initOnMainActivityCreated(Robolectric.buildActivity(Activity.class).create().get());
        Wait.until(() -> events.loaded != null);

        JsonObject request = server.requests("/api3/sdk_config").get(0).json();
        assertEquals("googleplay", request.get("channel").getAsString());
        assertEquals("com.spacegame.fish", request.get("packageName").getAsString());
        // googleplay's own config, which (unlike the default one) leaves the ad config to the ad config server
        assertTrue(events.loaded.getSdkConfig().has("core"));
        assertFalse(events.loaded.getSdkConfig().has("ZENAd"));
        String stored = prefs().getString(ZenConfigManager.K_LOCAL_STORED_CONFIG, "");
        // The stored string parses to the same JSON as the event carried, so the fetched config is
        // persisted unchanged.
        assertEquals(events.loaded.getSdkConfig(), JsonParser.parseString(stored));
    }

    @Test
    public void storedConfigWinsOverBundledOne() throws Exception {
        prefs().edit().putString(ZenConfigManager.K_LOCAL_STORED_CONFIG, "{\"ZENAd\":{\"adgroup_id\":7}}").commit();
        SdkStart.initZenApp(false);
        assertEquals(7, adgroupId());
    }

    @Test
    public void anUnreadableStoredConfigGivesWayToTheBundledOne() throws Exception {
        // The JSON is cut off before its closing braces, and init falls back to the bundled id 1.
        prefs().edit().putString(ZenConfigManager.K_LOCAL_STORED_CONFIG, "{\"ZENAd\":{\"adgroup_id\":7").commit();
        SdkStart.initZenApp(false);
        assertEquals(1, adgroupId());
    }

    @Test
    public void reloadSkipsSameAdgroupIdAndFetchesOtherwise() throws Exception {
        server = SdkStart.startServer();
        SdkStart.initZenApp(false);
        // 1 matches the current id, so no request is sent; 5 differs, so one request is sent.
        // Idling 300 ms makes sure no second request follows.
        ZenApp.INSTANCE.reloadConfigFromServer(1);
        ZenApp.INSTANCE.reloadConfigFromServer(5);
        Wait.until(() -> !server.requests("/api3/sdk_config").isEmpty());
        Wait.idleFor(300);
        assertEquals(1, server.requests("/api3/sdk_config").size());
    }

    @Test
    public void channelUpdateMakesConfigManagerFetchOnce() throws Exception {
        server = SdkStart.startServer();
        SdkStart.initZenApp(false);
        // The first channel change fetches with "amazon". A second change right after it adds no
        // request within 300 ms.
        ZenApp.INSTANCE.setChannel("amazon");
        Wait.until(() -> !server.requests("/api3/sdk_config").isEmpty());
        ZenApp.INSTANCE.setChannel("huawei");
        Wait.idleFor(300);
        assertEquals(1, server.requests("/api3/sdk_config").size());
        assertEquals("amazon", server.requests("/api3/sdk_config").get(0).json().get("channel").getAsString());
    }

    @Test
    public void serverDownEndsInFailureWithNothingStored() throws Exception {
        // No server is started here, so the reload fails: the event carries a null config, nothing
        // is stored and the bundled id stays.
        SdkStart.initZenApp(false);
        ConfigEvents events = new ConfigEvents();
        EventBus.getDefault().register(events);
        ZenApp.INSTANCE.reloadConfigFromServer(5);
        Wait.until(() -> events.loaded != null);
        assertNull(events.loaded.getSdkConfig());
        assertTrue(prefs().getString(ZenConfigManager.K_LOCAL_STORED_CONFIG, "").isEmpty());
        assertEquals(1, adgroupId());
    }
}
