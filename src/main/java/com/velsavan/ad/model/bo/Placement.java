/*
 * Keeps one server-defined ad slot's cache of loaded ad instances, together with the per-group
 * loaders that fill it. Enabling and disabling is persisted in SharedPreferences under
 * adType_slot, and the "default" slot always counts as enabled. cache() is throttled by a time
 * interval and asks every group to load; loaded instances come back through addAdInstance. Callers
 * take instances out with pickTopAdInstance or removeInstance. Listeners and a
 * RefreshDebugViewMessage on EventBus are told after adds and removals.
 */
package com.velsavan.ad.model.bo;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.AdConstant;
import com.velsavan.ad.common.FormatTool;
import com.velsavan.ad.manager.BasePlacementManager;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.ad.model.po.AdPlacement;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.tracking.trackers.AdTracker;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.greenrobot.eventbus.EventBus;

/**
 * 1. placement 是来自服务器下发给客户端的广告位信息，客户端按照广告位编号向服务器请求广告，
 * 2. placement 定义了服务器下发的有关这个广告位信息的内容, 如编号，广告组，广告缓存数量等
 * 3. 客户端应该尽可能多缓存这个广告位的下面的广告组中对应的广告单元 , adInstance 就是服务器下发的adunitId 实例化后的对象，同一个adunitId可以对应多个实例
 */
public class Placement {
    private final static String TAG = "tortanixPlacement ->";
    private String adType;
    private String slot;
    /**
     * Floor of 1 is set in the constructor, so size checks against it never pass on an empty set.
     */
    private int minCacheCount;
    /**
     * Zero or negative means addAdInstance never trims the set.
     */
    private int maxCacheCount;
    private String alternate;//备选广告位
    private boolean isEnabled;
    private AdPlacement adPlacement;
    private SharedPreferences sharedPreferences;
    /**
     * Wall-clock millis of the last cache() that passed checkCacheable; 0 means no throttle
     * applies.
     */
    private long lastCacheTime = 0;
    private BasePlacementManager placementManager;

    private long createdTimestamp;//创建时的时间
    private boolean shouldTrackFirstLoad;

    protected List<Listener> mListeners = new ArrayList<>();

    protected Map<String, AdInstanceGroup> adInstanceGroupMap = new HashMap<>(); //广告组名 -> 广告实例组
    private BidInstanceGroup adBidInstanceGroup = null;
    /**
     * Ordered by AdInstance's own comparison. first() is treated as the top entry and pollLast()
     * as the one to drop.
     */
    private ConcurrentSkipListSet<AdInstance> adInstanceSet = new ConcurrentSkipListSet<>(); //实际广告实例的缓存工厂

    public interface Listener {
        //广告实例加入placement缓存后调用
        void onAdInstanceAdded(Placement placement, AdInstance adInstance);

        //当placement中缓存的adinstance被删除后调用
        void onAdInstanceRemoved(Placement placement);
    }

    private Placement(String adType, AdPlacement adPlacement) {
        this.adType = adType;
        slot = adPlacement.slot;
        maxCacheCount = adPlacement.maxCacheCount;
        // With a server value of 0 or less, minCacheCount becomes 1.
        minCacheCount = Math.max(adPlacement.minCacheCount, 1);

        alternate = adPlacement.alternate;
        if(alternate == null) alternate = "";

        this.adPlacement = adPlacement;

        // Must be assigned before setEnabled below, because setEnabled writes through it.
        sharedPreferences = AdManager.getInstance().getActivity().getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE);
        createdTimestamp = Calendar.getInstance().getTimeInMillis();
        // The stored flag defaults to false. The field starts false, so setEnabled(false) is a
        // no-op here, while setEnabled(true) writes the pref back and resets the cache time.
        boolean localEnabled = sharedPreferences.getBoolean(getAdType()+"_"+getSlot(), false);
        setEnabled(localEnabled);
        if(!localEnabled && isDefault()) setEnabled(true);
        // Reads the field after the default-slot forcing, so a default placement also tracks its
        // first load.
        shouldTrackFirstLoad = isEnabled;

        Set<Map.Entry<String, AdunitGroup>> set = adPlacement.adunitGroup.entrySet();
        for (Map.Entry<String, AdunitGroup> entry : set) { //一个广告位下有多个广告组
            AdunitGroup adunitGroup = entry.getValue();
            // Group name is copied from the map key onto the group object before the instance
            // group is created from it.
            adunitGroup.name = entry.getKey();
            AdInstanceGroup adInstanceGroup; //一个广告组一个广告实例组
            if(adunitGroup.isBiddingGroup) {
                adInstanceGroup = BidInstanceGroup.create(this, adunitGroup);
                // When several groups are marked bidding, the last one iterated is the one kept
                // here.
                adBidInstanceGroup = (BidInstanceGroup)adInstanceGroup;
            }
            else {
                adInstanceGroup = AdInstanceGroup.create(this, adunitGroup);
            }
            // Groups whose factory returns null are left out of the map, so they are never cached.
            if (adInstanceGroup != null) {
                adInstanceGroupMap.put(entry.getKey(), adInstanceGroup);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        // Skips the pref write and the cache side effects when nothing changes.
        if(isEnabled == enabled) return;
        isEnabled = enabled;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getAdType()+"_"+getSlot(), enabled);
        editor.apply();
        //启用时重置缓存时间，禁用时清除已缓存的广告实例
        if(enabled) resetCacheTime();
        else clearCachedAds();
        LogTool.i(TAG, "setPlacement:" + getSlot() + " of type: " + getAdType() + (enabled ? " enabled" : " disabled"));
        ZenApp.INSTANCE.getTimeConsumingFromTortaNixInit("setPlacementEnabled");
    }

    public boolean isEnabled() {
        // The default slot reports enabled even if its stored flag is false.
        return isDefault() || isEnabled;
    }

    public boolean isUseDefaultAsAlternate() {
        return !isDisableDefaultAsAlternate();
    }

    public boolean isDisableDefaultAsAlternate() {
        // The default slot can never use itself as its own alternate.
        return adPlacement.disableDefaultAsAlternate || isDefault();
    }

    public boolean isDefault() {
        return "default".equals(slot);
    }

    private long getCacheInterval() {
        if ("appOpen".equals(adType)) {
            // appOpen has no throttle, since a difference of now minus lastCacheTime is never
            // below 0.
            return 0;
        }
        return AdConstant.AD_CACHE_INTERVAL;
    }

    public BidInstanceGroup getAdBidInstanceGroup() {
        // Lazily creates a bidding group when none came from the server, and registers it under
        // its own name so cache() includes it.
        if(adBidInstanceGroup == null) {
            adBidInstanceGroup = BidInstanceGroup.create(this);
            adInstanceGroupMap.put(adBidInstanceGroup.getName(), adBidInstanceGroup);
        }
        return adBidInstanceGroup;
    }

    private boolean checkCacheable() {
        if(!isEnabled()) {
            addAdCacheRecord("Placement_"+slot, "not enabled");
            return false;
        }
        if (adInstanceGroupMap.isEmpty()) { //没有adunit
            addAdCacheRecord("Placement_"+slot, "adInstanceGroupMap is empty");
            return false;
        }
        // A lastCacheTime in the future, for instance after the clock moved back, is reset so the
        // interval check cannot block forever.
        if(lastCacheTime > Calendar.getInstance().getTimeInMillis()) {
            lastCacheTime = 0;
        }
        //距上一次缓存未超过缓存间隔时不再缓存
        if (Calendar.getInstance().getTimeInMillis() - lastCacheTime < getCacheInterval()) {
            String recordMessage = "Cache ad failed, because placement - " + getAdType() + "[" + slot + "] is in caching interval";
            recordMessage += " to lastCacheTime : " + FormatTool.twoPointFormat.format((Calendar.getInstance().getTimeInMillis() - lastCacheTime) / 1000.0d) + "s";
            addAdCacheRecord("Placement_"+slot+"_interval", recordMessage);
            return false;
        }
        return true;
    }

    private void clearInvalidAds() {
        Iterator<AdInstance> iterator = adInstanceSet.iterator();
        while (iterator.hasNext()) {
            AdInstance adInstance = iterator.next();
            // Keeps instances that are ready or still on screen; everything else counts as
            // expired.
            if (!adInstance.isReady() && !adInstance.isShowing()) { //如果没有准备好的，并且也不是正在显示
                // Removing through the set while iterating is allowed here because
                // ConcurrentSkipListSet iterators are weakly consistent. Listeners are notified
                // once per removed instance.
                adInstanceSet.remove(adInstance);
                for (Listener listener : mListeners) {
                    listener.onAdInstanceRemoved(this);
                }
                EventBus.getDefault().post(new RefreshDebugViewMessage());
                LogTool.d(TAG, "Removed expired ad :" + adInstance);
            }
        }
    }

    public AdInstance getTopAdInstance() {
        return getTopAdInstance(0);
    }

    /**
     * Returns one of the leading entries whose ecpm is at least minEcpm and at least each earlier
     * match. For example, with ecpms 5, 5, 3 in set order and minEcpm 0, both 5s are collected, 3
     * breaks the loop, and one of the two is chosen at random.
     */
    public AdInstance getTopAdInstance(double minEcpm) {
        if (adInstanceSet.size() > 0) {
            List<AdInstance> topList = new ArrayList<>();
            double topEcpm = minEcpm;
            Iterator<AdInstance> iterator = adInstanceSet.iterator();
            while (iterator.hasNext()) { //adInstanceSet是按照ecpm降序存放的，这里有一个移动的指针
                AdInstance adInstance = iterator.next();
                // The running floor rises to each accepted ecpm, so the first lower value ends the
                // scan.
                if (adInstance.getEcpm() >= topEcpm) { //比较的数据仅为ecpm，没有考虑活动时间
                    topEcpm = adInstance.getEcpm();
                    topList.add(adInstance); //从高到低依次写入集合中
                }
                else {
                    break;
                }
            }
            if (topList.size() > 0) {
                return topList.get(new Random().nextInt(topList.size())); //从集合中随机取出一个广告实例
            }
            return null;
        }
        return null;
    }



    public AdInstance pickTopAdInstance() {
        return pickTopAdInstance(0);
    }

    /**
     * Picks through the zero-floor overload and then rejects the pick if its adunit ecpm is below
     * minEcpm. Unlike removeInstance, it removes the instance without resetting its status.
     */
    public AdInstance pickTopAdInstance(double minEcpm) {
        AdInstance adInstance = getTopAdInstance();  // topAdInstance.adunit.ecpm >= minEcpm
        if (adInstance == null || adInstance.adunit.ecpm < minEcpm) return null;
        else {
            adInstanceSet.remove(adInstance);
        }

        for (Listener listener : mListeners) {
            listener.onAdInstanceRemoved(this);
        }
        return adInstance;
    }

    public boolean pushDebugInstance() {
        // Only in non-production builds; production calls log an error and return false.
        if(AdManager.isProduction()) {
            com.velsavan.ad.common.LogTool.e(TAG, "pushDebugInstance can only work in non-production mode");
            return false;
        }

        AdInstanceGroup adInstanceGroup = adInstanceGroupMap.get("_DEBUG_GROUP");
        // The debug group is created once and kept in the map, so later cache() calls include it
        // as well.
        if(adInstanceGroup == null) {
            adInstanceGroup = AdInstanceGroup.create(this, AdunitGroup.createDebugGroup("_DEBUG_GROUP"));
            if(adInstanceGroup == null) {
                com.velsavan.ad.common.LogTool.e(TAG, "pushDebugInstance, create debug instanceGroup failed.");
                return false;
            }
            adInstanceGroupMap.put("_DEBUG_GROUP", adInstanceGroup);
        }
        // Calls the group's cache() directly, so checkCacheable's enabled and interval checks do
        // not apply.
        adInstanceGroup.cache();
        return true;
    }

    public boolean hasAd() {
        return adInstanceSet.size() > 0;
    }

    public Collection<AdInstanceGroup> getAdInstanceGroups() {
        return adInstanceGroupMap.values();
    }

    public AdInstance[] getAdInstanceArray() {
        // Snapshot array; later changes to the set are not reflected in it.
        AdInstance[] adInstances = new AdInstance[adInstanceSet.size()];
        return adInstanceSet.toArray(adInstances);
    }

    public int getMinCacheCount() {
        return minCacheCount;
    }

    public int getMaxCacheCount() {
        return maxCacheCount;
    }

    /*
    * 直接取的是adInstanceSet.size()
    * */
    public int getCachedCount() {
        return adInstanceSet.size();
    }

    public void resetCacheTime() {
        lastCacheTime = 0;
    }

    public boolean checkEcpmCacheable(double ecpm) {
        // An empty set or one below minCacheCount accepts any ecpm. Otherwise the ecpm must be at
        // least that of first(). For example, with minCacheCount 2, two cached, and first() at
        // 4.0, a value of 3.5 is refused and 4.0 is accepted.
        if (adInstanceSet.isEmpty()) return true; //第一次加载广告肯定为true

        if (adInstanceSet.size() < minCacheCount) return true;
        else {
            if (ecpm >= adInstanceSet.first().adunit.ecpm) return true;
            return false;
        }
    }

    public boolean hasCachedAdInstance(AdInstance adInstance) {
        return adInstanceSet.contains(adInstance);
    }

    /**
     * Checks in order: null is refused; debug instances always pass; a set already at
     * minCacheCount refuses; then bidding adunits or an acceptable ecpm pass.
     */
    public boolean checkAdInstanceCacheable(AdInstance adInstance) {
        if(adInstance == null) {
            com.velsavan.ad.common.LogTool.e(TAG, "checkAdInstanceCacheable failed, adInstance is null");
            return false;
        }
        else if(adInstance.isDebugInstance()) {
            LogTool.d(TAG, "checkAdInstanceCacheable, give permission for debug adinstance");
            return true;
        }
        else if (adInstanceSet.size() >= getMinCacheCount()) { //adInstanceSet为当前可以用的广告集合
            // Falls through to return false after logging.
            LogTool.e("tortanix", "Cache ad skipped, because placement %s do not need more ad instance to be cached. (cached instance is more than minCacheCount.)", getSlot());
        } else if (adInstance.adunit.isBidding || checkEcpmCacheable(adInstance.adunit.ecpm)) {
            return true;
        } else {
            com.velsavan.ad.common.LogTool.e("tortanix", "Cache ad failed, because adunit has lower price " + adInstance.getAdType() + "[" + adInstance.adunit.partner + "] : " + adInstance.adunit.id);
        }
        return false;
    }

    //清理失效广告后，缓存不足最小个数时进行缓存
    public void checkAndCacheWithTimer() {
        // Runs before the size check, so expired instances are dropped even when no new loading
        // follows.
        clearInvalidAds();  //即使缓存已满也会进行清理
        //如果缓存的广告实例有，并且个数大于最小值，那么就不再缓存
        if (!adInstanceSet.isEmpty() && adInstanceSet.size() >= minCacheCount) {
            addAdCacheRecord("Placement_"+slot, "cached max");
        }
        else {
            cache();
        }
    }

    public void cache() {
        if(!checkCacheable()) return;  //检查是否可以缓存

        // Stamped before the groups load, so any cache() call within the interval is refused even
        // while these loads are still running.
        lastCacheTime = Calendar.getInstance().getTimeInMillis();
        //对广告位下的广告组进行遍历
        for (Map.Entry<String, AdInstanceGroup> entry : adInstanceGroupMap.entrySet()) {
            AdInstanceGroup adInstanceGroup = entry.getValue();
            if(adInstanceGroup == null) {
                addAdCacheRecord("AdInstanceGroup_"+entry.getKey(), "adInstanceGroup " + entry.getKey() + " is null");
            }
            else adInstanceGroup.cache();
        }

        //清除记录
        removeAdCacheRecord("Placement_" + slot);
        removeAdCacheRecord("Placement_" + slot + "_interval");
    }

    public void addAdInstance(AdInstance adInstance) {
        // Duplicates, as judged by the set's ordering, are ignored without notifying anyone.
        if (adInstanceSet.contains(adInstance)) { //已存在则直接返回
            return;
        }
        adInstanceSet.add(adInstance);
        // Runs before listeners, and only the first added instance is tracked.
        trackFirstLoad(adInstance);
        for (Listener listener : mListeners) {
            listener.onAdInstanceAdded(this, adInstance);
        }

        //adInstanceSet中缓存的个数大于最大个数, 那么就移除排序后的最后一个
        if (maxCacheCount > 0 && adInstanceSet.size() > maxCacheCount) {
            adInstanceSet.pollLast().resetAdStatus();
            for (Listener listener : mListeners) {
                listener.onAdInstanceRemoved(this);
            }
        }

        EventBus.getDefault().post(new RefreshDebugViewMessage());
    }

    public void trackFirstLoad(AdInstance adInstance) {
        if(!shouldTrackFirstLoad) return;
        // Cleared before the try block, so a failed send is never retried.
        shouldTrackFirstLoad = false;

        try {
            float fromTortaNixInitInterval = ZenApp.INSTANCE.getTimeConsumingFromTortaNixInit("first_ad_loaded");
            float createdInterval = ZenApp.INSTANCE.getTimeConsumingFromTortaNixInit(getAdType()+"Manager_init", createdTimestamp);
            // Converts milliseconds to seconds, matching the other intervals logged below.
            float startCacheInterval = (adInstance.startCacheTime - createdTimestamp) * 0.001f;
            float adCacheInterval = adInstance.getCacheDuration();
            new AdTracker("first_ad_loaded")
                    .addProperty("adType", getAdType())
                    .addProperty("slot", getSlot())
                    .addProperty("timeConsumingFromTortaNixInit", fromTortaNixInitInterval)
                    .addProperty("placementCreatedFromTortaNixInit", createdInterval)
                    .addProperty("startCacheFromPlacementCreated", startCacheInterval)
                    .addProperty("adLoadedFromStartCache", adCacheInterval)
                    .setAdInstance(adInstance)
                    .send();

            LogTool.d(TAG, "first_ad_loaded type:%s slot:%s \n" +
                    "timeConsumingFromTortaNixInit:%.2fs \n" +
                    "placementCreatedFromTortaNixInit:%.2fs \n" +
                    "startCacheFromPlacementCreated:%.2fs \n" +
                    "adLoadedFromStartCache:%.2fs",
                    getAdType(), getSlot(), fromTortaNixInitInterval, createdInterval, startCacheInterval, adCacheInterval);
        } catch (Exception e) {
            LogTool.d(TAG, "first_ad_loaded tracking error : " + e.getLocalizedMessage());
        }
    }

    public void removeInstance(AdInstance adInstance) {
        // Resets the instance even when it is not in this set. Listeners and the debug view are
        // notified either way.
        adInstance.resetAdStatus();
        adInstanceSet.remove(adInstance);
        for (Listener listener : mListeners) {
            listener.onAdInstanceRemoved(this);
        }
        EventBus.getDefault().post(new RefreshDebugViewMessage());
    }

    /*
    * placement下的广告组是否都为空
    * */
    public boolean isEmptyPlacement() {
        Set<Map.Entry<String, AdInstanceGroup>> set = adInstanceGroupMap.entrySet();
        for (Map.Entry<String, AdInstanceGroup> entry : set) {
            AdInstanceGroup adInstanceGroup = entry.getValue();
            // Null groups count as empty, and a placement with no groups at all reports true.
            if (adInstanceGroup != null && !adInstanceGroup.isEmpty()) return false;
        }
        return true;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public AdPlacement getAdPlacement() {
        return adPlacement;
    }

    public String getAdType() {
        return adType;
    }

    public String getSlot() {
        return slot;
    }

    public void clearCachedAds() {
        if (adInstanceSet.size() == 0) return;

        Iterator<AdInstance> iterator = adInstanceSet.iterator();
        while (iterator.hasNext()) {
            AdInstance adInstance = iterator.next();
            // Instances on screen stay cached. Listeners get a single removal notice afterwards,
            // even if every instance was kept.
            if(!adInstance.isShowing()) {
                adInstance.resetAdStatus();
                iterator.remove();
            }
        }
        for (Listener listener : mListeners) {
            listener.onAdInstanceRemoved(this);
        }
        EventBus.getDefault().post(new RefreshDebugViewMessage());
    }

    public static Placement create(String adType, AdPlacement adPlacement) {
        // Same null and empty-group guards as the manager overload, but no placementManager is
        // attached, so cache records are dropped.
        if (adType==null || adPlacement==null || adPlacement.adunitGroup==null || adPlacement.adunitGroup.isEmpty()) return null;
        return new Placement(adType, adPlacement);
    }

    public static Placement create(BasePlacementManager placementManager, AdPlacement adPlacement) {
        if (placementManager==null || adPlacement==null || adPlacement.adunitGroup==null || adPlacement.adunitGroup.isEmpty()) return null;
        Placement ret = new Placement(placementManager.getAdType(), adPlacement);
        ret.placementManager = placementManager;
        // Overrides the constructor's value: first-load tracking happens only when enabled and the
        // manager is not flagged as enabled during runtime.
        ret.shouldTrackFirstLoad = !placementManager.isEnabledDuringRuntime() && ret.isEnabled;
        return ret;
    }

    public void addAdCacheRecord(String id, String message) {
        // Does nothing without a placementManager.
        if(adType != "banner" && placementManager != null)
            placementManager.addAdCacheRecord(id, message);
    }

    public void removeAdCacheRecord(String id) {
        if(adType != "banner" && placementManager != null)
            placementManager.removeAdCacheRecord(id);
    }

    public String getAdInfo() {
        StringBuilder info = new StringBuilder();
        info.append("\n   ------------------------------------------------------------------");
        info.append("\n").append(adType).append(" - ").append(slot).append(" : enabled = ").append(isEnabled());
        // Lists instances in set order, one line each.
        for (AdInstance adInstance : adInstanceSet) {
            info.append("\n").append(adInstance.adunit.partner).append(" : ").append(adInstance.adunit.id).append(" , ecpm : ").append(adInstance.adunit.ecpm).append(" , isBidding : ").append(adInstance.adunit.isBidding);
        }
        info.append("\n   ------------------------------------------------------------------");
        return info.toString();
    }

    public String getAlternate() {
        return alternate == null ? "" : alternate;
    }

    public BasePlacementManager getPlacementManager() {
        return placementManager;
    }
}
