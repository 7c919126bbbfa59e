/*
 * Manages one ad unit's lifecycle: loading it, showing it, and turning partner callbacks into
 * listener calls, placement notifications and tracking events, while subclasses supply the
 * partner-specific cacheImpl, showImpl, isReady, releaseAd, checkAndCacheImpl and getAdType.
 * checkAndCache gates a load and delegates to checkAndCacheImpl, while cache resets state, runs
 * cacheImpl on the UI thread and arms a load timeout. Partner events (onAdLoadSucceed,
 * onAdLoadFailed, onAdOpened, onAdClosed and others) are posted to the ad worker handler, so the
 * shared flags isLoading, isLoaded, isAdOpened and adShowInfo are mostly changed on that one
 * thread. show records an AdShowInfo, calls showImpl and arms an open timeout, and onAdOpened then
 * arms a close watchdog that can synthesize onAdClosed. getParentPlacement reads the group set by
 * initWithAdInstanceGroup, so show, notifyShowFailed and the open and close callbacks expect that
 * call to have happened first.
 */
package com.velsavan.ad.model.bo;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.AdConstant;
import com.velsavan.ad.common.FormatTool;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.AdCacheLimitation;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.manager.FloorsManager;
import com.velsavan.ad.manager.loader.floors.AdFloorUnit;
import com.velsavan.ad.message.ActivityResumedMessage;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.tracking.recorder.AdRevenueTimeRecorder;
import com.velsavan.ad.tracking.trackers.AdRevenueTracker;
import com.velsavan.ad.tracking.trackers.AdTracker;
import com.velsavan.tracking.message.AdRevenuePaidDetailMessage;
import com.velsavan.tracking.message.AdRevenuePaidMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sorting a list of instances puts the highest eCPM first; see compareTo.
 */
public abstract class AdInstance implements Comparable<AdInstance> {
    private static final String TAG = "ZAD => AdInstance";

    protected long loadedTime = 0;  // 广告加载完成时间
    protected long showTime = 0;    // 广告展示时间
    /**
     * Wall-clock milliseconds at the most recent cache() call. It is the base for the load
     * timeout, the load duration and the tracked cache spend time.
     */
    protected long startCacheTime = 0;
    /**
     * Starts at 0, so the first buffered record is reported at once, provided the other conditions
     * in isShouldReportAdCacheRecords hold.
     */
    protected long lastReportCacheRecordTime = 0;
    /**
     * JSON strings for load outcomes that are held back until sendCacheRecord is allowed to report
     * them as one batch.
     */
    protected List<String> cacheRecords = new ArrayList<>();
    public Adunit adunit;
    private AdunitGroup adunitGroup;
    public AdInstanceListener listener;
    /**
     * A non-null value means a show is in progress, as read by isShowing. The close watchdog
     * compares this reference by identity to detect that a newer show has replaced it.
     */
    public AdShowInfo adShowInfo;
    /**
     * The top activity captured right after showImpl succeeds. The close watchdog compares it with
     * the current top activity.
     */
    public Activity showAdActivity;

    public boolean isLoading = false;
    public boolean isLoaded = false;
    /**
     * Set only by onAdOpened and cleared by show and onAdClosed. It gates both the close watchdog
     * and onAdClosed, so repeated close signals take effect only once.
     */
    private boolean isAdOpened = false;

    AdOpenTimeoutProtector adOpenTimeoutProtector;
    AdCloseTimeoutProtector adCloseTimeoutProtector;
    AdLoadTimeoutProtector adLoadTimeoutProtector;
    private AdInstanceGroup adInstanceGroup;
    /**
     * Counts cacheImpl runs that completed on the UI thread. trackAdLoadStart uses it to tell a
     * first load from a retry.
     */
    private Integer cacheTimes = 0;
    /**
     * Outcome of the most recent load. trackAdLoadStart reads it to skip tracking retries that
     * follow a failure.
     */
    private boolean isLastLoadSuccess = false;

    /**
     * A watchdog for a missing close callback. Every 2000 ms while the ad is open, it checks
     * whether the recorded showAdActivity is back on top, and if so it forces a close 500 ms
     * later.
     */
    public class AdCloseTimeoutProtector {
        public final int timeoutMs = 2000;
        public AdShowInfo showInfo;

        /**
         * The instance is built from onAdOpened after isAdOpened has been set, so it normally
         * schedules its first check. If it is built while the ad is not open, it stays inert.
         */
        public AdCloseTimeoutProtector(AdShowInfo showInfo) {
            if (!isAdOpened) {
                return;
            }
            this.showInfo = showInfo;
            scheduleCheck();
        }

        /**
         * Each run either ends the chain (the check should be ignored or the app is inactive),
         * forces a close, or schedules another check. When the app is in the background, polling
         * stops and is not resumed by this class.
         */
        public final void scheduleCheck() {
            scheduleOnAdThread(new Runnable() {
                @Override
                public void run() {
                    if (shouldIgnore()) {
                        return;
                    }
                    if (!AdManager.getInstance().isAppActive()) {
                        return;
                    }
                    if (isShowActivityOnTop()) {
                        scheduleForceClose();
                    } else {
                        scheduleCheck();
                    }
                }
            }, timeoutMs);
        }

        /**
         * The identity check keeps a watchdog left over from an earlier show from closing a newer
         * one: each show creates a new AdShowInfo, and onAdClosed sets the field to null.
         */
        public final boolean shouldIgnore() {
            if (adShowInfo == null) {
                com.velsavan.core.LogTool.i(TAG, "-- ignoreAdCloseTimeoutProtector because adShowInfo is null");
                return true;
            }

            if (showInfo != adShowInfo) {
                com.velsavan.core.LogTool.i(TAG, "-- ignoreAdCloseTimeoutProtector because adShowInfo:" + adShowInfo.toString() + " does not equal to showInfo : " + showInfo.toString());
                return true;
            }

            if (!isAdOpened) {
                com.velsavan.core.LogTool.i(TAG, "-- ignoreAdCloseTimeoutProtector because ad is not opened status.");
                return true;
            }
            return false;
        }

        public final boolean isShowActivityOnTop() {
            Activity topActivity = AdManager.getInstance().getTopActivity();
            com.velsavan.core.LogTool.i(TAG, "-- AdCloseTimeoutProtector check showAdViewController -> topViewController is : " + showAdActivity + " -> " + topActivity);
            return showAdActivity == topActivity;
        }

        /**
         * The check is repeated after the 500 ms delay, because a real onAdClosed in that window
         * clears adShowInfo and isAdOpened. The forced close is then skipped instead of being
         * reported twice.
         */
        public final void scheduleForceClose() {
            scheduleOnAdThread(new Runnable() {
                @Override
                public void run() {
                    if (shouldIgnore()) {
                        return;
                    }
                    com.velsavan.core.LogTool.i(TAG, "-- onAdClosed with adCloseTimeoutProtector.");
                    onAdClosed(true);
                }
            }, 500);
        }

    }

    /**
     * Reports onAdOpenFailed("time_out") if onAdOpened has not arrived 20 seconds after show.
     * cancel only sets a flag, so the delayed runnable still runs but does nothing.
     */
    public class AdOpenTimeoutProtector {
        public boolean active = true;

        public AdOpenTimeoutProtector() {
            scheduleOnAdThread(new Runnable() {
                @Override
                public void run() {
                    if (active && !isAdOpened) {
                        onAdOpenFailed("time_out");
                    }
                }
            }, 20 * 1000);
        }

        public void cancel() {
            active = false;
        }
    }

    /**
     * Fails a load that runs too long by calling cacheFailed with code 5. A requested timeout
     * outside 5 to 50 seconds keeps the 10 s default: 3 gives 10 s, and 30 gives 30 s.
     */
    public class AdLoadTimeoutProtector {
        public float timeoutSec = 10f;
        public boolean enabled = true;

        public AdLoadTimeoutProtector(float timeoutSec) {
            if (timeoutSec >= 5 && timeoutSec <= 50) {
                this.timeoutSec = timeoutSec;
            }

            scheduleOnAdThread(() -> onTimeout(), (long) (this.timeoutSec * 1000));
        }

        private void onTimeout() {
            if (enabled) {
                // Loading is checked again when the timer fires: if the load already succeeded or
                // failed, isLoading is false and nothing is reported.
                if (Calendar.getInstance().getTimeInMillis() > startCacheTime) {
                    if (isLoading()) {
                        String errorMsg = "Cache ad failed, because adunit - " + adunit.partner + " : " + adunit.id + " loading time out "
                                + FormatTool.twoPointFormat.format((Calendar.getInstance().getTimeInMillis() - startCacheTime) / 1000d) + " > " + timeoutSec + "s.";
                        LogTool.e("tortanix", errorMsg);
                        cacheFailed(AdError.zadCacheError(5, errorMsg));
                    }
                }
            }
        }

        public void cancel() {
            this.enabled = false;
        }
    }

    /**
     * adunitGroup may be null here. initWithAdInstanceGroup later replaces it with the group's
     * own, and until then handleLoadingTimeOut arms no timeout.
     */
    public AdInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        this.adunit = adunit;
        this.adunitGroup = adunitGroup;
        this.listener = listener;
    }

    public AdInstance(Adunit adunit, AdInstanceListener listener) {
        this(adunit, listener, null);
    }


    /**
     * Sends the "<type>_show" event with result false, tells the listener, and then resets the
     * instance. That reset also calls releaseAd and clears adShowInfo.
     */
    private void notifyShowFailed(String reason) {
        // Analytics
        AdTracker tracker = new AdTracker(getAdType() + "_show")
                .addProperty("result", false)
                .addProperty("reason", reason)
                .addProperty("adType", getAdType())
                .addProperty("placementSlot", getParentPlacement().getSlot())
                .addProperty("adInstanceSet", getParentPlacement().getAdInstanceArray())
                .setAdInstance(this);
        if (showAdActivity != null) {
            tracker.addProperty("topView", showAdActivity.getClass().getName());
        }
        tracker.send();

        if (listener != null) listener.onAdOpenFailed(this, reason);

        resetAdStatus();
    }

    private void onAdLoadedNotifyListener() {
        if (listener != null) listener.onAdLoadSucceed(this);
    }

    /**
     * Banner, appOpen and native types are never tracked. Other types are tracked on the first
     * load and on any reload after a successful one. For example, cacheTimes 0 is tracked, while
     * cacheTimes 2 after a failed load is skipped.
     */
    private void trackAdLoadStart() {
        if (getAdType().equals("banner") || getAdType().equals("appOpen") || getAdType().equals("native")) {
            return;
        }
        if (cacheTimes > 0) {
            if (!isLastLoadSuccess) {
                return;
            }
        }

        AdTracker tracker = generateInstanceTracker("adload_start_" + getAdType());
        if (tracker != null) {
            tracker.addProperty("startCacheTime", startCacheTime)
                    .addProperty("cacheTimes", cacheTimes)
                    .send();
        }
    }

    //region API
    abstract public String getAdType();

    /**
     * The value is chosen in this order: mediation revenue times 1000 (a revenue of 0.002 gives
     * 2.0), then the floor unit's eCPM from FloorsManager, then the configured adunit.ecpm.
     */
    public float getEcpm() {
        double ecpm = 0f;

        if (isMediationInstance() && getMediationInfo() != null) {
            ecpm = getMediationInfo().getRevenue() * 1000;
        } else {
            FloorsManager floorsManager = AdManager.getInstance().getPartnerManager().getFloorsManager();
            if (floorsManager != null) {
                final AdFloorUnit adFloor = floorsManager.getFloorUnit(this);
                if (adFloor != null) {
                    ecpm = adFloor.ecpm;
                    return (float) ecpm;
                }
            }
            ecpm = adunit.ecpm;
        }

        return (float) ecpm;
    }

    /**
     * The default for instances without bidding support logs an error and, after 1000 ms on the ad
     * thread, answers with an empty bid response, so callers waiting on the callback still get a
     * reply.
     */
    public void bidWithResponseCallback(AdBidResponseCallback adBidResponseCallback) {
        LogTool.e(TAG, "AdInstance, bidWithResponseCallback should not be called!");
        scheduleOnAdThread(new Runnable() {
            @Override
            public void run() {
                if (adBidResponseCallback != null) {
                    adBidResponseCallback.onResponse(AdBidResponse.createEmptyBidResponse());
                }
            }
        }, 1000);
    }

    /**
     * The default refuses to load from a bid response by returning false.
     */
    public boolean cacheWithBidResponse(AdBidResponse adBidResponse) {
        LogTool.e(TAG, "AdInstance, cacheWithBidResponse: this function should not be called!");
        return false;
    }

    /**
     * resetAdStatus comes first because it clears isLoading, cancels both timeouts and calls
     * releaseAd. Only then is the new load marked as running. Activity.runOnUiThread runs the task
     * at once when called on the UI thread, in which case a cacheImpl exception reaches the catch
     * block below. The method returns true in every case.
     */
    public boolean cache() {
        resetAdStatus();
        isLoading = true;
        startCacheTime = Calendar.getInstance().getTimeInMillis();
        com.velsavan.core.LogTool.d("tortanix", "AdInstance start caching : " + adunit.partner + ", " + adunit.id);

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    trackAdLoadStart();

                    cacheImpl();
                    if (adInstanceGroup != null) {
                        // A record still held by the group for this unit is dropped once cacheImpl
                        // has been started.
                        adInstanceGroup.removeAdCacheRecord("AdInstance_" + adunit.id);
                    }
                    cacheTimes++;
                }
            });
        } catch (Throwable e) {
            LogTool.e(TAG, e.getMessage());
            if (adInstanceGroup != null) {
                adInstanceGroup.addAdCacheRecord("AdInstance_" + adunit.id, "cacheImpl exception: " + e.getLocalizedMessage());
            }

            isLastLoadSuccess = false;
        }

        // Counted against the per-partner limit that checkAndCache checks through
        // isNewCacheAvailable.
        AdCacheLimitation.getInstance().recordAdCache(adunit.partner);

        // Armed after the load has started, so the timeout measures from the new startCacheTime.
        handleLoadingTimeOut();

        return true;
    }

    /**
     * Handles only the first failure of a load: after it, isLoading is false, so a later timeout
     * or partner failure for the same load is logged and dropped.
     */
    public void cacheFailed(AdError error) {
        if (!isLoading()) {
            com.velsavan.core.LogTool.e("tortanix", "adinstance %s:%s is not in loading state, skip handling cache failed.", adunit.partner, adunit.id);
            return;
        }
        isLoading = false;
        isLoaded = false;
        isLastLoadSuccess = false;
        com.velsavan.core.LogTool.d(TAG, "cacheFailed, reset isLoading state to false. error: %s", error.getErrorMessage());

        if (listener != null) {
            listener.onAdLoadFailed(this, error);
        } else {
            LogTool.e("tortanix", "Cache ad failed, because adunit - " + adunit.partner + " : " + adunit.id + ", has no adListener with adInstance when caching.");
        }
    }

    abstract public boolean cacheImpl();

    /**
     * A not-ready ad fails with "not_ready". Otherwise a fresh AdShowInfo is stored before
     * showImpl, so callbacks raised during showImpl see the slot, and isAdOpened is cleared so an
     * earlier show's open state does not count.
     */
    public boolean show(String slot, String customParams, Activity activity) {
        if (!isReady()) {
            String errorMsg = String.format("Show ad %s failed because %s - %s is not ready", slot, adunit.partner, adunit.id);
            com.velsavan.core.LogTool.i(TAG, errorMsg);

            adShowInfo = null;
            notifyShowFailed("not_ready");
            return false;
        }

        try {
            AdShowInfo showInfo = new AdShowInfo(slot, customParams, Calendar.getInstance().getTimeInMillis());
            adShowInfo = showInfo;
            isAdOpened = false;
            boolean showSuccess = showImpl();
            if (!showSuccess) {
                notifyShowFailed("show_impl_false");
                return false;
            }
        } catch (Exception e) {
            adShowInfo = null;
            new AdTracker(getAdType() + "_open_failed_exception")
                    .addProperty("message", e.getLocalizedMessage())
                    .setAdInstance(this)
                    .send();
            notifyShowFailed(e.getLocalizedMessage());
            return false;
        }

        // Read after showImpl, so it is whatever activity is on top once the partner call returns.
        showAdActivity = AdManager.getInstance().getTopActivity();

        com.velsavan.core.LogTool.i("tortanix", "Ad show - slot : " + slot + ", customParams : " + customParams);
        com.velsavan.core.LogTool.i("tortanix", "Ad show - topActivity : " + showAdActivity);

        // The open timeout is armed here. showTime is the base that getSecondsToLastShow uses for
        // elapsed_time.
        startAdOpenTimeOutProtector();
        showTime = Calendar.getInstance().getTimeInMillis();

        AdTracker tracker = new AdTracker(getAdType() + "_show")
                .addProperty("result", true)
                .addProperty("adType", getAdType())
                .addProperty("placementSlot", getParentPlacement().getSlot())
                .addProperty("adInstanceSet", getParentPlacement().getAdInstanceArray())
                .setAdInstance(this);
        if (showAdActivity != null) {
            tracker.addProperty("topView", showAdActivity.getClass().getName());
        }
        if (activity != null)
            tracker.addProperty("parentView", activity.getClass().getName());
        tracker.send();

        return true;
    }

    abstract public boolean showImpl();

    public boolean isLoading() {
        return isLoading;
    }

    abstract public boolean isReady();

    public boolean isShowing() {
        return adShowInfo != null;
    }

    /**
     * Only a loaded ad with a set load time can expire. For example, with a validity of V ms, an
     * ad loaded at time T counts as expired once the current time is greater than T + V.
     */
    public boolean isExpired() {
        if (loadedTime > 0 && isLoaded) {
            long now = Calendar.getInstance().getTimeInMillis();
            long lifetime = now - loadedTime;
            long validityPeriod = getValidityPeriod();
            return lifetime > validityPeriod;
        } else {
            return false;
        }
    }

    abstract public void releaseAd();

    abstract public void checkAndCacheImpl();

    public long getValidityPeriod() {
        return AdConstant.AD_VALIDITY_PERIOD_DEFAULT;
    }

    /**
     * @return null when the ad is ready or caching was started, otherwise the reason caching was refused
     */
    public AdError checkAndCache() {
        // A ready ad is reported to the listener again and null is returned. The refusal codes are
        // 0 (loading), 1 (showing), 2 (partner disabled) and 3 (partner cache limit), checked in
        // that order.
        if (isReady()) {
            onAdLoadedNotifyListener();
        } else if (isLoading()) {
            String errorMsg = "Cache ad failed, because adunit isLoading. - " + getAdType() + "[" + adunit.partner + "] : " + adunit.id;
            LogTool.e("tortanix", errorMsg);
            return AdError.zadCacheError(0, errorMsg);
        } else if (isShowing()) {
            String errorMsg = "Cache ad failed, because adunit isShowing. - " + getAdType() + "[" + adunit.partner + "] : " + adunit.id;
            LogTool.e("tortanix", errorMsg);
            return AdError.zadCacheError(1, errorMsg);
        } else if (!getPartnerManager().isPartnerEnabled(adunit.partner)) {
            String errorMsg = "Cache ad failed, because adunit partner is not enabled. - " + getAdType() + "[" + adunit.partner + "] : " + adunit.id;
            LogTool.e("tortanix", errorMsg);
            return AdError.zadCacheError(2, errorMsg);
        } else if (!AdCacheLimitation.getInstance().isNewCacheAvailable(adunit.partner)) {
            return AdError.zadCacheError(3, "Cache ad failed, because adunit partner cache count over limitation. - " + getAdType() + "[" + adunit.partner + "] : " + adunit.id);
        } else {
            if (adunit.isBidding) {
                LogTool.e(TAG, "##### Loading bidding : " + adunit.id + ", isLoaded : " + isLoaded);
            }
            checkAndCacheImpl();
            return null;
        }

        // Reached only through the ready branch.
        return null;
    }

    /**
     * Negative revenue is dropped, while zero passes through. The daily record, the revenue
     * tracker and the EventBus message are all sent on the ad thread, in that order.
     */
    public void onAdRevenuePaid(double revenue) {
        com.velsavan.core.LogTool.i("tortanix", "-- onAdRevenuePaid %s : %s, %s, %s, %f.",
                getAdType(),
                adShowInfo == null ? "" : adShowInfo.slot,
                adShowInfo == null ? "" : adShowInfo.customParams,
                toString(),
                revenue);
        if (revenue < 0) {
            com.velsavan.core.LogTool.e("tortanix", "skip revenue value: %f on adInstance: %s.", revenue, toString());
            return;
        }
        runOnAdThread(() -> {
            Context context = AdManager.getInstance().getContext();
            AdRevenueTimeRecorder.Recorders.getDefaultDailyRecorder(context).recordRevenueForType(revenue, getAdType());
            new AdRevenueTracker(getAdType(), context)
                    .setRevenue(revenue)
                    .setAdRevenueDailyRecord(AdRevenueTimeRecorder.Recorders.getDefaultDailyRecorder(context))
                    .addProperty("adType", getAdType())
                    .setAdInstance(this)
                    .send();
            notifyAdRevenuePaid(revenue);
        });
    }

    /**
     * Mediation instances post a detail message with platform, network, format and placement id.
     * Other instances post only the amount.
     */
    public void notifyAdRevenuePaid(double revenue) {
        if (isMediationInstance()) {
            ZMediationInfo mediationInfo = getMediationInfo();
            EventBus.getDefault().post(new AdRevenuePaidDetailMessage(revenue, mediationInfo.getAdPlatform(), mediationInfo.getNetworkName(), mediationInfo.getAdFormat(), mediationInfo.getNetworkPlacementId()));
        } else {
            EventBus.getDefault().post(new AdRevenuePaidMessage(revenue));
        }
    }

    public boolean isMediationInstance() {
        return getMediationInfo() != null;
    }

    /**
     * Returns null here, so a base instance is never a mediation instance. Subclasses that return
     * info change getEcpm, toString and revenue reporting.
     */
    public ZMediationInfo getMediationInfo() {
        return null;
    }
    //endregion

    //region Ad event callback
    public void onAdOpened() {
        // isAdOpened must be set before startAdCloseTimeoutProtector, because the watchdog
        // constructor does nothing unless the ad is open. The open timeout is then cancelled so it
        // cannot report a failure.
        runOnAdThread(new Runnable() {
            @Override
            public void run() {
                try {
                    com.velsavan.core.LogTool.i("tortanix", String.format("-- onAdOpened %s : %s, %s, %s, adShowInfo:%s", getAdType(), adShowInfo == null ? "" : adShowInfo.slot, adShowInfo == null ? "" : adShowInfo.customParams, AdInstance.this.toString(), adShowInfo == null ? "" : adShowInfo.toString()));
                    com.velsavan.core.LogTool.i("tortanix", "-- onAdOpened activity : " + AdManager.getInstance().getTopActivity());

                    AdTracker tracker = generateInstanceTracker(getAdType() + "_opened");
                    if (tracker != null) tracker.send();

                    isAdOpened = true;
                    startAdCloseTimeoutProtector();
                    if (adOpenTimeoutProtector != null) {
                        adOpenTimeoutProtector.cancel();
                    }

                    // Placement Callback
                    Placement placement = getParentPlacement();
                    if (placement != null && placement.getPlacementManager() != null) {
                        placement.getPlacementManager().notifyAdOpened(adShowInfo == null ? "" : adShowInfo.slot, adShowInfo == null ? "" : adShowInfo.customParams);
                    }

                    if (listener != null) listener.onAdOpened(AdInstance.this);
                } catch (Exception e) {
                    LogTool.e(TAG, e.getMessage());
                }
            }
        });
    }

    public void onAdOpenFailed(String error) {
        runOnAdThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Slot and params are captured before adShowInfo is cleared, so the placement
                    // manager still receives them.
                    String slot = adShowInfo == null ? "" : adShowInfo.slot;
                    String customParams = adShowInfo == null ? "" : adShowInfo.customParams;
                    com.velsavan.core.LogTool.i("tortanix", String.format("-- onAdOpenFailed %s : %s, %s, %s, %s.", getAdType(), slot, customParams, error, AdInstance.this.toString()));

                    AdTracker tracker = generateInstanceTracker(getAdType() + "_open_failed");
                    if (tracker != null) tracker.addProperty("errorMessage", !TextUtils.isEmpty(error) ? error : "")
                            .addProperty("elapsed_time", getSecondsToLastShow())
                            .send();

                    adShowInfo = null;
                    // Clearing isLoaded means isExpired no longer treats the ad as loaded.
                    isLoaded = false;
                    if (adOpenTimeoutProtector != null) {
                        adOpenTimeoutProtector.cancel();
                    }

                    // Placement Callback
                    Placement placement = getParentPlacement();
                    if (placement != null && placement.getPlacementManager() != null) {
                        placement.getPlacementManager().notifyAdOpenFailed(slot, customParams);
                    }

                    if (listener != null) listener.onAdOpenFailed(AdInstance.this, error);
                } catch (Exception e) {
                    LogTool.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Only one open timeout is active at a time. The previous one is disabled before it is
     * replaced.
     */
    public void startAdOpenTimeOutProtector() {
        if (adOpenTimeoutProtector != null) {
            adOpenTimeoutProtector.cancel();
        }
        adOpenTimeoutProtector = new AdOpenTimeoutProtector();
    }

    public void onAdRewarded() {
        // Logs and tracks the reward with its elapsed time since show, then forwards it to the
        // listener.
        runOnAdThread(new Runnable() {
            @Override
            public void run() {
                com.velsavan.core.LogTool.i("tortanix", String.format("-- onAdRewarded %s : %s, %s, %s.", getAdType(), adShowInfo == null ? "" : adShowInfo.slot, adShowInfo == null ? "" : adShowInfo.customParams, AdInstance.this.toString()));

                AdTracker tracker = generateInstanceTracker(getAdType() + "_rewarded");
                if (tracker != null) tracker.addProperty("is_rewarded", isRewarded())
                        .addProperty("elapsed_time", getSecondsToLastShow())
                        .send();
                if (listener != null) listener.onAdRewarded(AdInstance.this);
            }
        });
    }

    public boolean isRewarded() {
        return false;
    }

    public void onAdClicked() {
        // Tracks the click with the seconds since show before notifying the listener.
        runOnAdThread(new Runnable() {
            @Override
            public void run() {
                com.velsavan.core.LogTool.i("tortanix", "-- onAdClicked %s : %s, %s, %s.", getAdType(), adShowInfo == null ? "" : adShowInfo.slot, adShowInfo == null ? "" : adShowInfo.customParams, AdInstance.this.toString());

                AdTracker tracker = generateInstanceTracker(getAdType() + "_clicked");
                if (tracker != null) tracker.addProperty("elapsed_time", getSecondsToLastShow()).send();
                if (listener != null) listener.onAdClicked(AdInstance.this);
            }
        });
    }

    /**
     * A close reported by the partner, as opposed to one forced by the watchdog.
     */
    public void onAdClosed() {
        onAdClosed(false);
    }

    public void onAdClosed(final boolean isForcedClosed) {
        runOnAdThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Makes every close after the first a no-op. Close signals can come from the
                    // partner, the watchdog and onActivityResumed.
                    if (!isAdOpened) {
                        return;
                    }

                    String slot = adShowInfo == null ? "" : adShowInfo.slot;
                    String customParams = adShowInfo == null ? "" : adShowInfo.customParams;
                    // Read before adShowInfo is cleared, and passed unchanged to the placement
                    // manager.
                    boolean isRewarded = isRewarded();

                    com.velsavan.core.LogTool.i("tortanix", "-- onAdClosed %s : %s, %s, is_rewarded : %b, is_force_closed : %b, %s.", getAdType(), slot, customParams, isRewarded, isForcedClosed, AdInstance.this.toString());

                    AdTracker tracker = generateInstanceTracker(getAdType() + "_closed");
                    if (tracker != null) {
                        tracker.addProperty("is_rewarded", isRewarded())
                                .addProperty("elapsed_time", getSecondsToLastShow())
                                .addProperty("is_force_closed", isForcedClosed)
                                .send();
                    }
                    adShowInfo = null;
                    isAdOpened = false;

                    if (adOpenTimeoutProtector != null) {
                        adOpenTimeoutProtector.cancel();
                    }

                    Placement placement = getParentPlacement();
                    if (placement != null && placement.getPlacementManager() != null) {
                        placement.getPlacementManager().notifyAdClosed(slot, customParams, isRewarded);
                    }

                    if (listener != null) listener.onAdClosed(AdInstance.this);
                } catch (Exception e) {
                    LogTool.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * When a resume event for AdManager's main activity arrives, a close is requested 3000 ms
     * later. It has no effect unless the ad is still marked as opened.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityResumed(ActivityResumedMessage message) {
        if (message.getActivity() == AdManager.getInstance().getActivity()) {
            com.velsavan.core.LogTool.i(TAG, "activity: " + message.getActivity().getClass().getName() + " resumed. handle onAdClosed callback after 3000ms delay.");
            scheduleOnAdThread(new Runnable() {
                @Override
                public void run() {
                    com.velsavan.core.LogTool.i(TAG, "onAdClosed is going to be triggered by onActivityResumed callback after 3000ms wait.");
                    onAdClosed();
                }
            }, 3000);
        }
    }

    public void onAdLoadFailed(String reason) {
        // The load timeout is cancelled first so it cannot fail the same load a second time. With
        // a listener, cacheFailed reports code 1002, which is ignored if the load is no longer
        // marked as loading. Without a listener, the flags are reset here instead.
        runOnAdThread(() -> {
            if (adLoadTimeoutProtector != null) {
                adLoadTimeoutProtector.cancel();
            }

            long now = Calendar.getInstance().getTimeInMillis();
            double spentTime = now - startCacheTime;
            // spentTime is in milliseconds and is divided by 1000 to log seconds: 2500 ms prints
            // as 2.50.
            com.velsavan.core.LogTool.d(TAG, "-- onAdLoadFailed %s in %ss : %s, %s", getAdType(), FormatTool.twoPointFormat.format(spentTime / 1000), reason, toString());

            if (listener != null) {
                cacheFailed(AdError.zadCacheError(1002, reason));
            } else {
                // no listener to notify, reset the load state here
                isLoading = false;
                isLoaded = false;
                isLastLoadSuccess = false;
            }

            Calendar cal = Calendar.getInstance();
            long ts = cal.getTimeInMillis();

            JsonObject record = new JsonObject();
            record.addProperty("isLoadSuccess", false);
            String tsStr = String.format(Locale.US, "%d", ts);
            record.addProperty("loadedTime", tsStr);
            record.addProperty("errMessage", reason);
            sendCacheRecord(record.toString());

        });
    }

    public boolean isDebugInstance() {
        return adunit.partner.contentEquals("zendebug");
    }

    public void onAdLoadSucceed() {
        // A second success for an ad that is already loaded is ignored. Otherwise the timeout is
        // cancelled, the flags are set, the listener is notified, and a success record is queued.
        runOnAdThread(() -> {
            if (isLoaded) {
                return;
            }
            if (adLoadTimeoutProtector != null) {
                adLoadTimeoutProtector.cancel();
            }

            loadedTime = Calendar.getInstance().getTimeInMillis();
            isLoaded = true;
            isLoading = false;
            isLastLoadSuccess = true;

            double spentTime = getCacheDuration();
            com.velsavan.core.LogTool.i(TAG, String.format("-- onAdLoadSucceed %s in %ss, %s", getAdType(), FormatTool.twoPointFormat.format(spentTime), toString()));

            onAdLoadedNotifyListener();

            JsonObject record = new JsonObject();
            record.addProperty("isLoadSuccess", true);
            String tsStr = String.format(Locale.US, "%d", loadedTime);
            record.addProperty("loadedTime", tsStr);
            record.add("adInstance", getAdInstanceInfo());
            sendCacheRecord(record.toString());
        });
    }
    //endregion

    public float getCacheDuration() {
        return (loadedTime - startCacheTime) / 1000f;
    }

    /**
     * Integer division truncates and negative values become 0. For example, 1999 ms gives 1.
     */
    public long getSecondsToLastShow() {
        long milliseconds = Calendar.getInstance().getTimeInMillis() - showTime;
        return Math.max(milliseconds / 1000, 0);
    }

    /**
     * Cancels the load and open timeouts and calls releaseAd. isAdOpened and the close watchdog
     * are left as they are.
     */
    public void resetAdStatus() {
        isLoading = false;
        isLoaded = false;
        adShowInfo = null;
        showAdActivity = null;
        if (adLoadTimeoutProtector != null) {
            adLoadTimeoutProtector.cancel();
        }
        if (adOpenTimeoutProtector != null) {
            adOpenTimeoutProtector.cancel();
        }
        releaseAd();
    }

    /**
     * Binds the watchdog to the current AdShowInfo. Without a show in progress, no watchdog is
     * started.
     */
    public void startAdCloseTimeoutProtector() {
        if (adShowInfo == null) {
            LogTool.e("tortanix", "AdCloseTimeoutProtector start failed, because adShowInfo is null.");
            return;
        }

        adCloseTimeoutProtector = new AdCloseTimeoutProtector(adShowInfo);
        com.velsavan.core.LogTool.i("tortanix", "AdCloseTimeoutProtector start... adShowInfo : " + adShowInfo.toString() + ", showAdActivity : " + showAdActivity);
    }

    /**
     * Event handling is serialized on AdManager's worker handler.
     */
    public void runOnAdThread(Runnable runnable) {
        AdManager.getInstance().getAdWorkerHandler().post(runnable);
    }

    /**
     * Partner load calls go through the activity held by AdManager.
     */
    public void runOnUiThread(Runnable runnable) {
        AdManager.getInstance().getActivity().runOnUiThread(runnable);
    }

    public void scheduleOnAdThread(Runnable runnable, long delayed) {
        AdManager.getInstance().getAdWorkerHandler().postDelayed(runnable, delayed);
    }

    /**
     * Reads adInstanceGroup, which only initWithAdInstanceGroup sets.
     */
    public Placement getParentPlacement() {
        return adInstanceGroup.getPlacement();
    }

    public AdPartnerManager getPartnerManager() {
        return AdManager.getInstance().getPartnerManager();
    }

    public AdTracker generateInstanceTracker(String eventName) {
        return new AdTracker(eventName)
                .addProperty("adType", getAdType())
                .setAdInstance(this);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("AdInstance{");
        sb.append("adunit=").append(adunit);
        if (getMediationInfo() != null) sb.append(", <Network:").append(getMediationInfo().getNetworkName())
                .append(", NetworkPlacementId: ").append(getMediationInfo().getNetworkPlacementId())
                .append(", CreativeId: ").append(getMediationInfo().getCreativeId())
                .append(", AdReviewCreativeId: ").append(getMediationInfo().getAdReviewCreativeId())
                .append(", Revenue: ").append(getMediationInfo().getRevenue())
                .append(" >");

        sb.append(", ecpm=").append(getEcpm());
        sb.append(", loadedTime=").append(FormatTool.formatDate(loadedTime));
        if (getMediationInfo() != null) sb.append(", mediationInfo=").append(getMediationInfo().toJson().toString());
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int compareTo(AdInstance o) {
        // Higher eCPM sorts first: 2.0 against 1.5 returns -1. Equal eCPMs fall back to
        // alphabetical partner order.
        if (getEcpm() - o.getEcpm() < 0) {
            return 1;
        } else if (getEcpm() - o.getEcpm() > 0) {
            return -1;
        }
        return adunit.partner.compareTo(o.adunit.partner);
    }

    /**
     * Unit fields are included only when adunit is set, and mediation info only when present. The
     * result is attached to each success record.
     */
    public JsonObject getAdInstanceInfo() {
        JsonObject jsonObject = new JsonObject();

        if (adunit != null) {
            JsonObject adunitJson = new JsonObject();
            adunitJson.addProperty("adunit", adunit.id);
            adunitJson.addProperty("partner", adunit.partner);
            adunitJson.addProperty("secondaryId", adunit.secondaryId);
            adunitJson.addProperty("isBidding", adunit.isBidding);
            adunitJson.addProperty("isSmartSeg", adunit.isSmartSeg);
            adunitJson.addProperty("ecpm", adunit.ecpm);
            adunitJson.addProperty("duration", adunit.duration);
            adunitJson.addProperty("autoRewardAfterSeconds", adunit.autoRewardAfterSeconds);

            jsonObject.add("adUnit", adunitJson);
        }
        ZMediationInfo mediationInfo = getMediationInfo();
        if (mediationInfo != null) {
            jsonObject.add("mediationInfo", mediationInfo.toJson());
        }

        return jsonObject;
    }

    /**
     * Every record is buffered, and the whole buffer is sent as one "adload_record_<type>" event
     * and emptied whenever reporting is allowed.
     */
    public void sendCacheRecord(String record) {
        cacheRecords.add(record);

        if (isShouldReportAdCacheRecords()) {
            AdTracker adTracker = generateInstanceTracker(("adload_record_" + getAdType()));
            if (adTracker != null) {
                adTracker.addProperty("records", cacheRecords.toArray(new String[0]))
                        .addProperty("isLoaded", isLoaded)
                        .addProperty("startCacheTime", startCacheTime)
                        .addProperty("cacheSpendTime", Calendar.getInstance().getTimeInMillis() - startCacheTime)
                        .send();
            }

            cacheRecords.clear();
            lastReportCacheRecordTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * For example, with a last report at t, a record at t+30 s stays buffered, while one at t+61 s
     * flushes both. Banner, appOpen and native types are never flushed.
     */
    public boolean isShouldReportAdCacheRecords() {
        if (getAdType().equals("banner") || getAdType().equals("appOpen") || getAdType().equals("native")) {
            return false;
        }
        if (cacheRecords.isEmpty()) {
            return false;
        }

        long currTs = Calendar.getInstance().getTimeInMillis();
        // report at most once every 60 seconds
        if ((currTs - lastReportCacheRecordTime) > 1000 * 60) {
            return true;
        }

        return false;
    }

    /**
     * Also replaces any adunitGroup passed to the constructor with the group's own value.
     */
    public void initWithAdInstanceGroup(AdInstanceGroup adInstanceGroup) {
        this.adInstanceGroup = adInstanceGroup;
        this.adunitGroup = adInstanceGroup.adunitGroup;
    }

    /**
     * No timeout is armed without an adunitGroup or for mediation instances. Otherwise any earlier
     * timeout is cancelled and a new one is created with the group's adLoadTimeOutSec.
     */
    public void handleLoadingTimeOut() {
        if (adunitGroup == null) {
            return;
        }

        if (isMediationInstance()) {
            return;
        }

        if (adLoadTimeoutProtector != null) {
            adLoadTimeoutProtector.cancel();
        }

        adLoadTimeoutProtector = new AdLoadTimeoutProtector(adunitGroup.adLoadTimeOutSec);
    }
}
