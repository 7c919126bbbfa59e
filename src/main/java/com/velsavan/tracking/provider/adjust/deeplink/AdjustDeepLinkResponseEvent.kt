package com.velsavan.tracking.provider.adjust.deeplink

/**
 * A deep link that Adjust delivered; "" when it gave none.
 */
data class AdjustDeepLinkResponseEvent(val deeplink: String)
