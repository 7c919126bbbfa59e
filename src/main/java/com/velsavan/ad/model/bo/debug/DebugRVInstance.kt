/*
 * Fake rewarded-video ad that mirrors the debug interstitial. Loading succeeds asynchronously with
 * no network work. Showing opens the shared debug screen, whose buttons drive the base rewarded
 * callbacks, including onAdRewarded.
 */
package com.velsavan.ad.model.bo.debug

import com.velsavan.ad.AdManager
import com.velsavan.ad.model.AdInstanceListener
import com.velsavan.ad.model.bo.RVInstance
import com.velsavan.ad.model.po.Adunit
import com.velsavan.ad.model.po.AdunitGroup
import com.velsavan.ad.partner.debug.DebugPartnerInstance

class DebugRVInstance(
    adunit: Adunit?,
    listener: AdInstanceListener?,
    adunitGroup: AdunitGroup?,
    partnerInstance: DebugPartnerInstance
) : RVInstance(adunit, listener, adunitGroup) {
    val debugCommon: DebugInstanceCommon
    override fun cacheImpl(): Boolean {
        // The load result is posted to the ad worker handler, so listeners see onAdLoadSucceed
        // only after this method returns true.
        AdManager.getInstance().adWorkerHandler.post(Runnable { this@DebugRVInstance.onAdLoadSucceed() })
        return true
    }

    override fun getAdType(): String {
        return "rewardedVideo"
    }

    override fun showImpl(): Boolean {
        // Same mapping as the interstitial: each button calls the inherited callback of the same
        // name, and open failure uses a fixed reason.
        return debugCommon.showImpl("Debug RewardedVideo", object : DebugAdOps {
            override fun triggerDebugAdOpened() {
                this@DebugRVInstance.onAdOpened()
            }

            override fun triggerDebugAdOpenFailed() {
                this@DebugRVInstance.onAdOpenFailed("User triggered ad_open_failed")
            }

            override fun triggerDebugAdClosed() {
                this@DebugRVInstance.onAdClosed()
            }

            override fun triggerDebugAdRewarded() {
                this@DebugRVInstance.onAdRewarded()
            }

            override fun triggerDebugAdRevenuePaid(revenue: Double) {
                this@DebugRVInstance.onAdRevenuePaid(revenue)
            }
        })
    }

    /**
     * cacheImpl loads nothing, so release has no work.
     */
    override fun releaseAd() {
    }

    /**
     * Unlike the interstitial, this class keeps no partner field; the partner reaches only the
     * shared helper.
     */
    init {
        debugCommon = DebugInstanceCommon(this, partnerInstance)
    }
}
