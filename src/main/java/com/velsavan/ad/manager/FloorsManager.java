/*
 * Keeps the latest ad floors table in a volatile field that each successful load replaces whole,
 * so readers see either the old table or the new one. The constructor registers a periodic reload
 * with AdBackgroundWorker. load posts the package, platform, ad group id and user id as JSON to
 * the floors URL on the core executor. getFloorUnit looks a floor up by the instance's placement
 * slot, then by its ad unit id.
 */
package com.velsavan.ad.manager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.Configs;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.loader.floors.AdFloorUnit;
import com.velsavan.ad.manager.loader.floors.AdFloors;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.core.ZenApp;
import com.velsavan.core.network.ZenHTTP;

import java.util.HashMap;
import java.util.Map;

/**
 * The price floors of the ad units, from the floors server; reloaded every half hour by the ad
 * timer. An ad unit's floor is the eCPM of an instance that has no mediation revenue.
 */
public class FloorsManager {
    private static final String TAG = "tortanix";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long RELOAD_INTERVAL_MS = 30 * 60 * 1000L;

    public interface FloorsLoadCallback {
        void onFloorsLoaded(AdFloors adFloors);
    }

    /**
     * Starts as an empty table, so lookups before the first load find nothing instead of failing
     * on null.
     */
    private volatile AdFloors adFloors = new AdFloors();

    public FloorsManager() {
        AdBackgroundWorker.getInstance().schedule("floors", RELOAD_INTERVAL_MS, () -> load(null));
    }

    /**
     * Loads on the SDK's executor; the callback gets the floors in force afterwards, the earlier
     * ones when the load failed.
     */
    public void load(FloorsLoadCallback callback) {
        ZenApp.INSTANCE.getExecutorService().submit(() -> {
            JsonObject params = new JsonObject();
            params.addProperty("packageName", ZenApp.INSTANCE.getApplication().getPackageName());
            params.addProperty("platform", "android");
            params.addProperty("adgroupId", AdConfigManager.getInstance().getAdgroupId());
            params.addProperty("userId", AdManager.getInstance().getUserId());
            try {
                String response = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, params.toString(), Configs.INSTANCE.getFloorsApiUrl());
                AdFloors loaded = response == null ? null : new Gson().fromJson(response, AdFloors.class);
                // A response that parses but has no floors map keeps the previous table.
                if (loaded != null && loaded.floors != null) {
                    adFloors = loaded;
                    LogTool.i(TAG, "floors loaded for %d slots.", loaded.floors.size());
                } else {
                    LogTool.e(TAG, "floors load failed: %s", response);
                }
            } catch (Exception e) {
                LogTool.e(TAG, "floors load failed: %s", e.getMessage());
            }
            if (callback != null) {
                // The callback runs on the executor thread, not on the caller's.
                callback.onFloorsLoaded(adFloors);
            }
        });
    }

    public AdFloorUnit getFloorUnit(AdInstance instance) {
        Placement placement;
        try {
            // Any exception from getParentPlacement is treated as having no floor.
            placement = instance.getParentPlacement();
        } catch (Exception e) {
            return null;
        }
        Map<String, AdFloorUnit> units = placement == null ? null : adFloors.floors.get(placement.getSlot());
        return units == null ? null : units.get(instance.adunit.id);
    }

    public Map<String, Map<String, AdFloorUnit>> getFloorUnits() {
        // Copies only the outer map; the per-slot maps are still shared with the live table.
        return new HashMap<>(adFloors.floors);
    }
}
