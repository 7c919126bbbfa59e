package com.velsavan.tracking.provider.adjust.deeplink

import com.velsavan.tracking.provider.adjust.TKAdjustListener
import org.greenrobot.eventbus.Subscribe

/**
 * Hands Adjust's deep links to the app's listener; sticky, so a link that came before the listener
 * was set still reaches it.
 */
class AdjustDeeplinkDispatcher(private val listener: TKAdjustListener?) {
    @Subscribe(sticky = true)
    fun onDeeplinkResponse(event: AdjustDeepLinkResponseEvent) {
        listener?.onDeeplinkResponse(event.deeplink)
    }
}
