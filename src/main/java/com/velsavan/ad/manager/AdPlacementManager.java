/*
 * Runs the ad placements of one ad type, which a subclass names through getAdType; that name also
 * prefixes the preference keys for the enabled flag and the impression count. init turns each
 * configured slot into a Placement and schedules the first cache on the ad worker handler, and
 * cache and checkCacheWithTimer do nothing until init has succeeded and the type is enabled.
 * Instances that want to load go through addToCacheQueue, which drops duplicates and drains on the
 * worker thread. show resolves a slot with findPlacementWithAd and records the picked instance in
 * showingInstance. The open-failed and closed notifications clear showingInstance before passing
 * on to the base listeners, and each open raises the stored impression count.
 */
package com.velsavan.ad.manager;

import android.app.Activity;
import android.content.SharedPreferences;

import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.MediationProvider;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.ad.model.po.AdCategory;
import com.velsavan.ad.model.po.AdPlacement;
import com.velsavan.ad.tracking.trackers.AdTracker;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The placements of one ad type, by slot: it caches their ads, shows the best one of a slot
 * (falling back to the slot's alternate, then to "default"), and tells the app's listeners.
 * Whether the type is enabled is kept in the ad preferences.
 */
public abstract class AdPlacementManager extends BasePlacementManager {
    private static final String TAG = "tortanix";
    private static final String DEFAULT_SLOT = "default";

    protected final SharedPreferences localSettings;
    /**
     * Keyed by Placement.getSlot(); in init, a later config entry with a repeated slot replaces
     * the earlier one.
     */
    protected final Map<String, Placement> placements = new ConcurrentHashMap<>();
    /**
     * Every access synchronizes on the set itself, because adds come from callers while
     * cacheQueued drains on the worker thread; insertion order decides load order.
     */
    private final Set<AdInstance> cacheQueue = new LinkedHashSet<>();
    protected boolean initialized = false;
    protected boolean enabled;
    protected AdInstance showingInstance;

    protected AdPlacementManager(SharedPreferences localSettings) {
        this.localSettings = localSettings;
        // Defaults to false, so a type stays off until setEnabled(true) has been stored once.
        this.enabled = localSettings.getBoolean(getEnabledKey(), false);
    }

    private String getEnabledKey() {
        // For AdRewardedVideoManager this gives "rewardedVideo_enabled".
        return getAdType() + "_enabled";
    }

    private String getImpressionCountKey() {
        // For AppOpenManager this gives "appOpen_impression_count".
        return getAdType() + "_impression_count";
    }

    /**
     * The type's placements in the ad config.
     */
    protected List<AdPlacement> getAdPlacements(AdConfigManager adConfigManager) {
        AdCategory category = adConfigManager.getAdCategoryByAdType(getAdType());
        // Null when the config has no category for this type; init treats that the same as an
        // empty list.
        return category == null ? null : category.placements;
    }

    /**
     * Builds the placements of the config once; their first caching waits delayMs. False when the
     * config has none, or before the main activity exists.
     */
    public boolean init(AdConfigManager adConfigManager, long delayMs) {
        // After one success, later calls never rebuild, so a newer config does not reach these
        // placements through init.
        if (initialized) {
            return true;
        }
        List<AdPlacement> adPlacements = getAdPlacements(adConfigManager);
        // Failing here leaves initialized false, so the caller can call init again once an
        // activity or placements exist.
        if (adPlacements == null || adPlacements.isEmpty() || AdManager.getInstance().getActivity() == null) {
            LogTool.e(TAG, "%s manager init failed, no placements or no activity yet.", getAdType());
            return false;
        }
        for (AdPlacement adPlacement : adPlacements) {
            // A null result from Placement.create is skipped and that slot is left out of the map.
            Placement placement = Placement.create(this, adPlacement);
            if (placement != null) {
                placements.put(placement.getSlot(), placement);
            }
        }
        // Must be set before the scheduled cache runs, since cache returns at once while
        // initialized is false.
        initialized = true;
        updateNewUserProtect();
        // The delayed cache reads enabled only when it runs, so a type disabled in the meantime
        // loads nothing.
        AdManager.getInstance().getAdWorkerHandler().postDelayed(this::cache, delayMs);
        return true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling only stores the flag; after that, hasAd and show refuse, and the cache calls
        // return early.
        localSettings.edit().putBoolean(getEnabledKey(), enabled).apply();
        if (enabled) {
            enabledDuringRuntime = true;
            cache();
        }
    }

    /**
     * True when the type has no placement with ad units.
     */
    public boolean isEmpty() {
        // With no placements, as before init, the loop never runs and the type counts as empty.
        for (Placement placement : placements.values()) {
            if (!placement.isEmptyPlacement()) {
                return false;
            }
        }
        return true;
    }

    public Collection<Placement> getPlacements() {
        return placements.values();
    }

    public Placement getPlacement(String slot) {
        // Guards against null because ConcurrentHashMap.get throws NullPointerException on a null
        // key.
        return slot == null ? null : placements.get(slot);
    }

    public boolean isPlacementEnabled(String slot) {
        Placement placement = getPlacement(slot);
        return placement != null && placement.isEnabled();
    }

    public void setPlacementEnabled(String slot, boolean enabled) {
        Placement placement = getPlacement(slot);
        if (placement == null) {
            LogTool.e(TAG, "setPlacementEnabled failed, no %s placement %s.", getAdType(), slot);
            return;
        }
        placement.setEnabled(enabled);
    }

    public void addAdListener(AdListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAdListener(AdListener listener) {
        listeners.remove(listener);
    }

    public void checkCacheWithTimer() {
        if (!initialized || !enabled) {
            return;
        }
        for (Placement placement : placements.values()) {
            placement.checkAndCacheWithTimer();
        }
    }

    public void cache() {
        if (!initialized || !enabled) {
            return;
        }
        for (Placement placement : placements.values()) {
            placement.cache();
        }
    }

    /**
     * Instances ask to load through this queue; it starts their loads on the ad worker thread.
     */
    public void addToCacheQueue(AdInstance instance) {
        synchronized (cacheQueue) {
            // A false add means the instance is still queued, so a drain is already posted and it
            // will pick the instance up.
            if (!cacheQueue.add(instance)) {
                return;
            }
        }
        AdManager.getInstance().getAdWorkerHandler().post(this::cacheQueued);
    }

    private void cacheQueued() {
        List<AdInstance> queued;
        synchronized (cacheQueue) {
            // Copies and clears under the lock, then loads outside it, so an instance that queues
            // itself again while loading never waits on the lock and gets a fresh post.
            queued = new ArrayList<>(cacheQueue);
            cacheQueue.clear();
        }
        for (AdInstance instance : queued) {
            // The state may have changed between queuing and draining, so instances already
            // loading or ready are skipped.
            if (!instance.isLoading() && !instance.isReady()) {
                instance.cache();
            }
        }
    }

    /**
     * The placement that would serve this slot now: the slot's own if it has an ad, else its
     * alternate, else "default" (unless the slot disables that). Null when none has an ad or the
     * slot is disabled.
     */
    protected Placement findPlacementWithAd(String slot) {
        // Example: slot "a" is enabled and has no ad, and its alternate "b" is enabled with an ad,
        // so "b" serves. If "b" has no ad either, "default" serves only when "a" allows it. An
        // unknown slot goes straight to "default".
        Placement placement = getPlacement(slot);
        if (placement != null) {
            if (!placement.isEnabled()) {
                return null;
            }
            if (placement.hasAd()) {
                return placement;
            }
            Placement alternate = getPlacement(placement.getAlternate());
            if (alternate != null && alternate.isEnabled() && alternate.hasAd()) {
                return alternate;
            }
            if (!placement.isUseDefaultAsAlternate()) {
                return null;
            }
        }
        Placement defaultPlacement = getPlacement(DEFAULT_SLOT);
        return defaultPlacement != null && defaultPlacement.hasAd() ? defaultPlacement : null;
    }

    public boolean hasAd(String slot) {
        // The type's flag is checked first, so a disabled type reports no ad even with cached
        // instances.
        return isEnabled() && findPlacementWithAd(slot) != null;
    }

    public float getEcpm(String slot) {
        Placement placement = findPlacementWithAd(slot);
        AdInstance top = placement == null ? null : placement.getTopAdInstance();
        // Reports 0 when no placement can serve or it has no top instance.
        return top == null ? 0 : top.getEcpm();
    }

    public boolean isShowing() {
        // Reads the field once, so the null check and the isShowing call use the same instance
        // even if a notification clears the field in between.
        AdInstance instance = showingInstance;
        return instance != null && instance.isShowing();
    }

    /**
     * Shows the best cached ad for the slot; the listeners hear of it through the instance's open
     * and close, or at once when there is none to show.
     */
    public void show(String slot, String customParams, Activity activity) {
        if (!isEnabled()) {
            // Even a disabled type reports to listeners and sends the failed-show tracking event.
            notifyAdShowFailed(slot, null, getAdType() + " is not enabled", customParams, activity);
            return;
        }
        Placement placement = findPlacementWithAd(slot);
        AdInstance instance = placement == null ? null : placement.pickTopAdInstance();
        if (instance == null) {
            notifyAdShowFailed(slot, null, "no ad ready", customParams, activity);
            return;
        }
        if (!EventBus.getDefault().isRegistered(instance)) {
            // EventBus throws if an already registered subscriber is registered again, hence the
            // check.
            EventBus.getDefault().register(instance);
        }
        // Set before show, because notifyAdShowFailed clears it only when the failing instance
        // matches.
        showingInstance = instance;
        if (!instance.show(slot, customParams, activity)) {
            notifyAdShowFailed(slot, instance, "show failed", customParams, activity);
        }
    }

    public void notifyAdShowFailed(String slot, AdInstance instance, String reason, String customParams, Activity activity) {
        LogTool.e(TAG, "show %s %s failed: %s", getAdType(), slot, reason);
        // The event name is the type plus "_show", such as "rewardedVideo_show", with result
        // false.
        AdTracker tracker = new AdTracker(getAdType() + "_show")
                .addProperty("result", false)
                .addProperty("adType", getAdType())
                .addProperty("slot", slot)
                .addProperty("customParams", customParams)
                .addProperty("reason", reason)
                .setAdInstance(instance);
        if (activity != null) {
            tracker.addProperty("parentView", activity.getClass().getName());
        }
        tracker.send();
        // Attempts with no instance leave an ad that is already on screen recorded as showing.
        if (instance != null && instance == showingInstance) {
            showingInstance = null;
        }
        // Calls the base directly and skips this class's override, which would clear
        // showingInstance without the match check above.
        super.notifyAdOpenFailed(slot, customParams);
    }

    @Override
    public void notifyAdOpened(String slot, String customParams) {
        localSettings.edit().putInt(getImpressionCountKey(), localSettings.getInt(getImpressionCountKey(), 0) + 1).apply();
        // Example with newuserImpressionCount 3: the flag is true at counts 0, 1 and 2 and turns
        // false when the third open brings the count to 3.
        updateNewUserProtect();
        super.notifyAdOpened(slot, customParams);
    }

    @Override
    public void notifyAdOpenFailed(String slot, String customParams) {
        showingInstance = null;
        super.notifyAdOpenFailed(slot, customParams);
    }

    @Override
    public void notifyAdClosed(String slot, String customParams, boolean rewarded) {
        showingInstance = null;
        super.notifyAdClosed(slot, customParams, rewarded);
    }

    /**
     * A new user's first impressions of the type (the config's newuserImpressionCount) are marked
     * to the mediation provider.
     */
    private void updateNewUserProtect() {
        // Reads the shared config manager instance rather than the one passed to init.
        AdCategory category = AdConfigManager.getInstance().getAdCategoryByAdType(getAdType());
        MediationProvider provider = AdManager.getInstance().getPartnerManager().getMediationProviderRuntime();
        // When the provider is not available yet, nothing is set; the next init or open tries
        // again.
        if (category == null || provider == null) {
            return;
        }
        provider.setNewUserProtectEnabled(getAdType(), localSettings.getInt(getImpressionCountKey(), 0) < category.newuserImpressionCount);
    }

    public String getAdInfo() {
        // Begins with a newline so that several types' info can be joined into one text.
        StringBuilder info = new StringBuilder("\n").append(getAdType()).append(" enabled = ").append(enabled);
        for (Placement placement : placements.values()) {
            info.append(placement.getAdInfo());
        }
        return info.toString();
    }
}
