/*
 * Checks how the ad SDK gets its ad config: a bundled default, the server's ad_config endpoint, an
 * admin list of experiment configs, and OTA config events posted on EventBus. Each test starts the
 * SDK server and initialises ZenApp itself without launching the game. Which source won is read
 * from AdConfigManager's adgroup id, and the persisted copy from the zad_local_setting
 * preferences.
 */
package com.velsavan.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.ad.manager.AdConfigListLoader;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.core.ZenApp;
import com.velsavan.core.config.ZenConfigManager;
import com.velsavan.core.message.SdkConfigLoadedEvent;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.Fixtures;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Wait;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(FreshSandboxRunner.class)
public class AdConfigTest {
    private SdkServer server;

    @Before
    public void startServer() throws Exception {
        server = SdkStart.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The ad config as persisted under com.zenad.store.config, or an empty string if nothing was
     * stored.
     */
    private static String storedAdConfig() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE)
                .getString("com.zenad.store.config", "");
    }

    /**
     * Loads the partners ad config fixture, sets its adgroup_id and sets the first placement's
     * slot of both interstitial and rewardedVideo to "slot_" plus the id. Adgroup 300 gives
     * slot_300, so a test can tell which config each ad type ended up with. The result is wrapped
     * under ZENAd as a config-loaded event.
     */
    private static SdkConfigLoadedEvent otaWithAdgroup(int adgroupId) throws Exception {
        JsonObject adConfig = JsonParser.parseString(Fixtures.read("ad/partners_ad_config.json")).getAsJsonObject();
        adConfig.addProperty("adgroup_id", adgroupId);
        for (String adType : new String[]{"interstitial", "rewardedVideo"}) {
            adConfig.getAsJsonObject(adType).getAsJsonArray("placements").get(0).getAsJsonObject().addProperty("slot", "slot_" + adgroupId);
        }
        JsonObject sdkConfig = new JsonObject();
        sdkConfig.add("ZENAd", adConfig);
        return new SdkConfigLoadedEvent(sdkConfig);
    }

    @Test
    public void bundledAdConfigIsUsedWhenTheSdkConfigHasNoAdSection() throws Exception {
        // A stored core config with no ad section is in place before initZenApp, and the ad
        // manager settles on adgroup 100.
        RuntimeEnvironment.getApplication().getSharedPreferences("zencore_pref", Context.MODE_PRIVATE).edit()
                .putString(ZenConfigManager.K_LOCAL_STORED_CONFIG, "{\"core\":{\"isGZipEnabled\":false}}").commit();
        SdkStart.initZenApp(false);
        Wait.until(() -> AdManager.getInstance().isReady());
        assertEquals(100, AdConfigManager.getInstance().getAdgroupId());
    }

    @Test
    public void theDevicesAdConfigIsFetchedStoredAndApplied() throws Exception {
        SdkStart.initZenApp(false);
        // Right after init the adgroup id is 1; it becomes 200 only after
        // initOnMainActivityCreated runs with an activity.
        assertEquals(1, AdConfigManager.getInstance().getAdgroupId());
        ZenApp.INSTANCE.initOnMainActivityCreated(Robolectric.buildActivity(Activity.class).setup().get());
        Wait.until(() -> AdConfigManager.getInstance().getAdgroupId() == 200);
        // The first ad_config request must send channel googleplay, matching ZenApp's channel, and
        // a 32-character adjustId; the fetched config (adgroup 200) is also persisted.
        JsonObject request = server.requests("/api3/ad_config").get(0).json();
        assertEquals("googleplay", request.get("channel").getAsString());
        assertEquals(ZenApp.INSTANCE.getChannel(), request.get("channel").getAsString());
        assertTrue(request.get("adjustId").getAsString().length() == 32);
        assertEquals(200, JsonParser.parseString(storedAdConfig()).getAsJsonObject().get("adgroup_id").getAsInt());
    }

    @Test
    public void aConfigPickedFromTheServersListIsApplied() throws Exception {
        SdkStart.initZenApp(false);
        AtomicReference<List<AdConfigListLoader.ConfigInfo>> list = new AtomicReference<>();
        // onError does nothing, so a failure shows only as the wait below running out.
        new AdConfigListLoader(AdManager.getInstance().getExecutorService()).loadAdminConfigList(new AdConfigListLoader.OnConfigListLoadedListener() {
            @Override
            public void onConfigListLoaded(List<AdConfigListLoader.ConfigInfo> configs) {
                list.set(configs);
            }

            @Override
            public void onError(String message) {
            }
        });
        Wait.until(() -> list.get() != null);
        // Index 1 of the server's list is exp-b; loading it applies adgroup 201 named
        // experiment-b.
        assertEquals("exp-b", list.get().get(1).experiment_name);
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        AdConfigManager.getInstance().getAdConfigByConfigInfo(list.get().get(1), (success, config, msg) -> loaded.set(success));
        Wait.until(() -> loaded.get() != null);
        assertTrue(loaded.get());
        assertEquals(201, AdConfigManager.getInstance().getAdgroupId());
        assertEquals("experiment-b", AdConfigManager.getInstance().getAdgroupName());
    }

    @Test
    public void anOtaConfigUpdatesOnlyTheAdTypesNotInUse() throws Exception {
        SdkStart.initZenApp(false);
        // postSticky keeps the event for subscribers that register later, so the ad manager
        // receives it even if it subscribes after the post.
        EventBus.getDefault().postSticky(otaWithAdgroup(300));
        Wait.until(() -> AdConfigManager.getInstance().getAdgroupId() == 300);

        // Once interstitial is enabled, the next OTA config (301) leaves interstitial on slot_300
        // and moves only rewardedVideo to slot_301, while the stored copy takes the new config.
        AdManager.getInstance().setAdTypeEnabled("interstitial", true);
        Wait.until(() -> AdManager.getInstance().isAdTypeEnabled("interstitial"));
        EventBus.getDefault().postSticky(otaWithAdgroup(301));
        Wait.until(() -> AdConfigManager.getInstance().getAdgroupId() == 301);
        assertEquals("slot_300", AdConfigManager.getInstance().getAdCategoryByAdType("interstitial").placements.get(0).slot);
        assertEquals("slot_301", AdConfigManager.getInstance().getAdCategoryByAdType("rewardedVideo").placements.get(0).slot);
        assertTrue(storedAdConfig().contains("slot_301"));
    }

    @Test
    public void floorsComeFromTheServer() throws Exception {
        SdkStart.initZenApp(false);
        ZenApp.INSTANCE.initOnMainActivityCreated(Robolectric.buildActivity(Activity.class).setup().get());
        // Floors are fetched only after the main-activity hook. The default group's zone-inter-1
        // unit must have an eCPM of exactly 3.5 (zero tolerance).
        Wait.until(() -> AdManager.getInstance().getPartnerManager().getFloorsManager() != null
                && !AdManager.getInstance().getPartnerManager().getFloorsManager().getFloorUnits().isEmpty());
        assertEquals(3.5f, AdManager.getInstance().getPartnerManager().getFloorsManager().getFloorUnits().get("default").get("zone-inter-1").ecpm, 0);
    }
}
