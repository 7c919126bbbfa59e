/*
 * Fake interstitial ad that loads at once with no network work. Showing it opens the shared debug
 * screen, which turns button taps into the base interstitial callbacks. The debug partner creates
 * it, and rewarded video follows the same pattern.
 */
package com.velsavan.ad.model.bo.debug

import com.velsavan.ad.AdManager
import com.velsavan.ad.model.AdInstanceListener
import com.velsavan.ad.model.bo.InterInstance
import com.velsavan.ad.model.po.Adunit
import com.velsavan.ad.model.po.AdunitGroup
import com.velsavan.ad.partner.debug.DebugPartnerInstance

class DebugInterInstance(
    adunit: Adunit?,
    listener: AdInstanceListener?,
    adunitGroup: AdunitGroup?,
    partnerInstance: DebugPartnerInstance
) : InterInstance(adunit, listener, adunitGroup) {
    val partnerInstance: DebugPartnerInstance
    val debugCommon: DebugInstanceCommon
    /**
     * Reports success by posting onAdLoadSucceed to the ad worker handler. The callback therefore
     * arrives after cacheImpl has already returned true, not inside it.
     */
    override fun cacheImpl(): Boolean {
        AdManager.getInstance().adWorkerHandler.post(Runnable { this@DebugInterInstance.onAdLoadSucceed() })
        return true
    }

    override fun showImpl(): Boolean {
        // Each adapter method maps one debug button to the matching inherited callback. Open
        // failures carry a fixed reason string.
        return debugCommon.showImpl("Debug Interstitial", object : DebugAdOps {
            override fun triggerDebugAdOpened() {
                this@DebugInterInstance.onAdOpened()
            }

            override fun triggerDebugAdOpenFailed() {
                this@DebugInterInstance.onAdOpenFailed("User triggered ad_open_failed")
            }

            override fun triggerDebugAdClosed() {
                this@DebugInterInstance.onAdClosed()
            }

            override fun triggerDebugAdRewarded() {
                this@DebugInterInstance.onAdRewarded()
            }

            override fun triggerDebugAdRevenuePaid(revenue: Double) {
                this@DebugInterInstance.onAdRevenuePaid(revenue)
            }
        })
    }

    /**
     * cacheImpl loads no ad resource, so there is nothing to free here.
     */
    override fun releaseAd() {
    }

    init {
        debugCommon = DebugInstanceCommon(this, partnerInstance)
        this.partnerInstance = partnerInstance
    }
}
