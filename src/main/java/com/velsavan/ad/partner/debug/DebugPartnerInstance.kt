/*
 * Ad partner that needs no external SDK. It reports itself initialized at once and builds debug
 * interstitial and rewarded-video instances that simulate ads through a tap-driven screen. Each
 * created instance holds a reference back to this partner.
 */
package com.velsavan.ad.partner.debug

import android.content.Context
import com.velsavan.ad.model.AdInstanceListener
import com.velsavan.ad.model.bo.AdInstance
import com.velsavan.ad.model.bo.debug.DebugInterInstance
import com.velsavan.ad.model.bo.debug.DebugRVInstance
import com.velsavan.ad.model.po.AdPartner
import com.velsavan.ad.model.po.Adunit
import com.velsavan.ad.model.po.AdunitGroup
import com.velsavan.ad.partner.PartnerInstance
import com.velsavan.core.ZenApp

class DebugPartnerInstance : PartnerInstance() {
    override fun initialize(
        context: Context,
        partner: AdPartner?,
        listener: PartnerInstance.OnInitializeListener?
    ): Boolean {
        // Success is reported synchronously, before initialize returns. A null listener is simply
        // skipped.
        listener?.onInitialized(true)
        return true
    }

    /**
     * With no third-party SDK behind it, this reports the app's own SDK version.
     */
    override fun getSDKVersion(): String {
        return ZenApp.sdkVersion
    }

    override fun hasDebugView(): Boolean {
        return true
    }


    override fun getPartnerName(): String {
        return "zendebug"
    }
    override fun createInterstitial(
        adunit: Adunit?,
        listener: AdInstanceListener?,
        adunitGroup: AdunitGroup?
    ): AdInstance {
        return DebugInterInstance(adunit, listener, adunitGroup, this)
    }


    override fun createRewardedVideo(
        adunit: Adunit?,
        listener: AdInstanceListener?,
        adunitGroup: AdunitGroup?
    ): AdInstance {
        return DebugRVInstance(adunit, listener, adunitGroup, this)
    }
}
