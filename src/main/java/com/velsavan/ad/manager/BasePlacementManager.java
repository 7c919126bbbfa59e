package com.velsavan.ad.manager;

import com.velsavan.ad.AdListener;
import com.velsavan.core.LogTool;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the placements of one ad type report to: the app's listeners of that type, and the records
 * of why ads were not cached.
 */
public abstract class BasePlacementManager {
    private static final String TAG = "tortanix";

    protected final List<AdListener> listeners = new CopyOnWriteArrayList<>();
    protected final Map<String, String> adCacheRecords = new ConcurrentHashMap<>();
    protected boolean enabledDuringRuntime = false;

    public abstract String getAdType();

    /**
     * Whether the type was switched on while the app runs, rather than at its start.
     */
    public boolean isEnabledDuringRuntime() {
        return enabledDuringRuntime;
    }

    public void addAdCacheRecord(String id, String message) {
        adCacheRecords.put(id, message);
        LogTool.v(TAG, "[%s] %s: %s", getAdType(), id, message);
    }

    public void removeAdCacheRecord(String id) {
        adCacheRecords.remove(id);
    }

    public void notifyAdOpened(String slot, String customParams) {
        for (AdListener listener : listeners) {
            listener.onAdOpened(slot, customParams);
        }
    }

    public void notifyAdOpenFailed(String slot, String customParams) {
        for (AdListener listener : listeners) {
            listener.onAdOpenFailed(slot, customParams);
        }
    }

    public void notifyAdClosed(String slot, String customParams, boolean rewarded) {
        for (AdListener listener : listeners) {
            listener.onAdClosed(slot, customParams, rewarded);
        }
    }
}
