/*
 * Implements a single-unit interstitial channel as a small cache state machine. loadAd moves
 * INITIAL to CACHING and calls the subclass's loadAdImpl; the subclass then reports back through
 * onAdLoadedImpl (SUCCEEDED) or through onLoadFailedImpl, onClosedImpl, onShowFailedImpl or
 * onExpiredImpl (back to INITIAL). Showing happens only in SUCCEEDED, and m_flag carries the
 * caller's flag from the show request to the close callback, where success is reported and a new
 * load begins. Banner calls do nothing and cross-promotion fails at once; the overridable base
 * methods only log and return fallbacks.
 */
package com.brilano.ad;

import android.app.Activity;

import com.torreno.ad.ZenInterstitialAdListener;
import com.torreno.ad.ZenShowAdProtocal;
import com.brilano.types.AD_CACHE_STATE;
import com.brilano.types.ZEN_AD_SHOW_RESULTS;
import com.brilano.tortanix.ZenConstants;
import com.brilano.tortanix.ZenLog;

import java.util.HashMap;

public class ZenNonFloorAdChannelBase extends TortaNixAdChannel implements ZenShowAdProtocal {

    /**
     * Flag of the show in progress or pending; it holds the invalid flag when there is none, which
     * is what onClosedImpl checks before reporting success.
     */
    protected int m_flag = ZenConstants.getInvalidAdFlag();
    protected boolean m_isShowWhenReady = false;
    protected AD_CACHE_STATE m_cacheState = AD_CACHE_STATE.AD_CACHE_STATE_INITIAL;
    /**
     * The end timestamp is the time the ad finished caching and is zeroed once the ad is shown,
     * which reloadOutOfDateAds uses to skip ads that are not sitting unshown in the cache.
     */
    protected long m_startCacheTimestamp = 0;
    protected long m_endCacheTimestamp = 0;

    protected Activity m_activity = null;

    protected ZenNonFloorAdChannelBase(Activity act) {
        m_activity = act;
    }

    //The following functions are implemented in the derived class

    protected String getAdUnitId() {
        ZenLog.print(getChannelName(), "[Something Wrong] ZenNonFloorAdChannelBase.getAdUnitId should be implemented in the derived class.");
        return ZenConstants.getInvalidAdUnitId();
    }

    protected void showAdImpl() {
        ZenLog.print(getChannelName(), "[Something Wrong] ZenNonFloorAdChannelBase.showAdImpl should be implemented in the derived class.");
    }

    protected void loadAdImpl() {
        ZenLog.print(getChannelName(), "[Something Wrong] ZenNonFloorAdChannelBase.loadAdImpl should be implemented in the derived class.");
    }
    @Override
    public String getChannelName() {
        ZenLog.print("ZenNonFloorAdChannelBase", "[Something Wrong] ZenNonFloorAdChannelBase.getChannelName should be implemented in the derived class.");
        return ZenConstants.getAdChannelNameBase();
    }

    @Override
    public final void doShowAd(int flag) {
        showAd(flag);
    }

    @Override
    public final String getInvalidAdUnitId() {
        return ZenConstants.getInvalidAdUnitId();
    }

    @Override
    public final boolean isAdReady() {
        return m_cacheState == AD_CACHE_STATE.AD_CACHE_STATE_SUCCEEDED;
    }

    @Override
    public final boolean isCrossPromoteSupported() {
        return false;
    }

    @Override
    public final void showAd(int iFlag) {
        // A show request in any other state is dropped without notifying the caller.
        if (m_cacheState == AD_CACHE_STATE.AD_CACHE_STATE_SUCCEEDED) {
            showAdImpl();
            doOnShowAdImpl();
            m_flag = iFlag;
        }
    }

    @Override
    public final void showAdWhenReady(int iFlag) {
        // The flag is stored before the readiness check so that onAdLoadedImpl can use it if the
        // load finishes later.
        m_flag = iFlag;
        if (m_cacheState != AD_CACHE_STATE.AD_CACHE_STATE_SUCCEEDED) {
            // The caller is told NOT_READY at once, yet m_isShowWhenReady still makes the ad show
            // automatically once loading succeeds.
            Notify_OnAdFinished(getChannelName(), iFlag, ZEN_AD_SHOW_RESULTS.ZEN_AD_NOT_READY);
            m_isShowWhenReady = true;
            loadAd();
        } else {
            m_isShowWhenReady = false;
            showAdImpl();
            doOnShowAdImpl();
        }
    }

    @Override
    public final void showCrossPromoteAd(int iFlag) {
        Notify_OnAdFinished(getChannelName(), iFlag, ZEN_AD_SHOW_RESULTS.ZEN_AD_SHOW_FAILED);
        ZenInterstitialAdListener.onShowAdFailed(getChannelName(), iFlag);
    }

    @Override
    public final void loadAd() {
        // Only an INITIAL channel starts a load, so repeated calls while CACHING or SUCCEEDED are
        // ignored; reloadAd resets first to force a load.
        if (m_cacheState == AD_CACHE_STATE.AD_CACHE_STATE_INITIAL) {
            m_cacheState = AD_CACHE_STATE.AD_CACHE_STATE_CACHING;
            m_startCacheTimestamp = System.currentTimeMillis();
            loadAdImpl();
            ZenInterstitialAdListener.onTryLoadAd(getChannelName(), getAdUnitId());
        }
    }

    @Override
    public final void reloadAd() {
        reset();
        loadAd();
    }

    //Banner functions are not supported by this channel

    @Override
    public boolean isBannerAdReady() {
        return false;
    }

    @Override
    public final void showBannerAd(boolean landscapeBannerAdSupported, boolean portraitBannerAdSupported) {

    }

    @Override
    public final void hideBannerAd() {
    }

    @Override
    public final void setBannerAnimationInterval(int interval) {
    }

    @Override
    public final void setBannerPosition(int pos) {

    }

    @Override
    public final int[] queryBannerAdStateByChannel() {
        return null;
    }

    @Override
    public final void onOrientationChanged() {

    }

    @Override
    public final void onShowAdFailed(int iFlag) {
        loadAd();
    }

    @Override
    public void onShowAdFailed(String slotName, int flag) {
        loadAd();
    }

    @Override
    public final HashMap<String, ZenShowAdProtocal> getLoadedAdUnits() {
        HashMap<String, ZenShowAdProtocal> ret = new HashMap<String, ZenShowAdProtocal>();
        if (isAdReady()) {
            ret.put(getAdUnitId(), this);
        }
        return ret;
    }

    @Override
    public final void reloadOutOfDateAds(int limit) {
        long showAdTimestamp = System.currentTimeMillis();
        // The interval is in milliseconds and compared in whole seconds with a strict
        // greater-than: cached at 10000 ms and checked at 70500 ms gives 60500 ms, or 60 s, which
        // reloads for limit 59 but not for limit 60. A zero m_endCacheTimestamp means nothing is
        // cached or the ad was already shown, so nothing is reloaded.
        int interval = (int)(showAdTimestamp - m_endCacheTimestamp);
        if ((interval / 1000) > limit && m_endCacheTimestamp > 0) {
            reloadAd();
            ZenAdUtils.onReloadOutOfDateAds(getChannelName(), getAdUnitId(), interval);
        }
    }

    //Private Implementation

    private final void reset() {
        // Returns every field to its constructed state, which lets the loadAd call in reloadAd
        // pass its INITIAL check whatever state the channel was in.
        m_flag = ZenConstants.getInvalidAdFlag();
        m_isShowWhenReady = false;
        m_cacheState = AD_CACHE_STATE.AD_CACHE_STATE_INITIAL;
        m_startCacheTimestamp = 0;
        m_endCacheTimestamp = 0;
    }

    //The following functions are only called by the derived class
    protected final void onAdLoadedImpl() {
        // Records the cache time, reports the load duration in milliseconds measured from
        // m_startCacheTimestamp, then serves any pending showAdWhenReady request.
        ZenLog.print(getChannelName(), "succeeded in loading interstitial (ad unit id:[" + getAdUnitId() + "])");
        long endCacheTimestamp = System.currentTimeMillis();
        m_cacheState = AD_CACHE_STATE.AD_CACHE_STATE_SUCCEEDED;
        int cacheDuration = (int)(endCacheTimestamp - m_startCacheTimestamp);
        m_startCacheTimestamp = 0;
        m_endCacheTimestamp = endCacheTimestamp;
        ZenAdUtils.doOnLoadAdSucceeded(getChannelName(), getAdUnitId(), cacheDuration);

        if (m_isShowWhenReady) {
            m_isShowWhenReady = false;
            // When the manager forbids an immediate show, the pending request is reported as
            // failed and its flag is cleared.
            if (!ZenAdManager.CanShowAdImmediately()) {
                Notify_OnAdFinished(getChannelName(), m_flag, ZEN_AD_SHOW_RESULTS.ZEN_AD_SHOW_FAILED);
                ZenInterstitialAdListener.onShowAdFailed(getChannelName(), m_flag);
                m_flag = ZenConstants.getInvalidAdFlag();
            } else {
                showAdImpl();
                doOnShowAdImpl();
            }
        }
    }

    protected final void onLoadFailedImpl(String errorMessage) {
        m_cacheState = AD_CACHE_STATE.AD_CACHE_STATE_INITIAL;
        ZenLog.print(getChannelName(), "failed to load interstitial (unit id:[" + getAdUnitId() + "], error:[" + errorMessage +  "])");
        ZenInterstitialAdListener.onLoadAdFailed(getChannelName(), getAdUnitId(), errorMessage);
    }

    protected final void onShowFailedImpl() {
        m_cacheState = AD_CACHE_STATE.AD_CACHE_STATE_INITIAL;
        //leave m_flag as it is for the following actions
    }

    protected final void onClosedImpl() {
        m_cacheState = AD_CACHE_STATE.AD_CACHE_STATE_INITIAL;
        // Success is reported only for a show that carried a valid flag; the state was set to
        // INITIAL first so that the loadAd at the end actually starts a new load.
        if (m_flag != ZenConstants.getInvalidAdFlag()) {
            ZenInterstitialAdListener.onShowAdSucceeded(getChannelName(), m_flag, getAdUnitId(), null);
            Notify_OnAdFinished(getChannelName(), m_flag, ZEN_AD_SHOW_RESULTS.ZEN_AD_SHOW_SUCCEED);
            m_flag = ZenConstants.getInvalidAdFlag();
            loadAd();
        }
    }

    protected final void onExpiredImpl() {
        m_cacheState = AD_CACHE_STATE.AD_CACHE_STATE_INITIAL;
    }

    protected final void onClickAdImpl() {
        ZenInterstitialAdListener.onClickAd(getChannelName(), getAdUnitId());
    }

    protected final void doOnShowAdImpl() {
        //called when the ad shows

        //report the time since the ad was cached, in milliseconds
        long showAdTimestamp = System.currentTimeMillis();
        // Time since caching in milliseconds, truncated to int; zeroing the cache time afterwards
        // marks the ad as shown for reloadOutOfDateAds.
        int interval = (int)(showAdTimestamp - m_endCacheTimestamp);
        m_endCacheTimestamp = 0; //Reset

        ZenAdUtils.doOnShowAd(getAdUnitId(), interval);
    }

}
