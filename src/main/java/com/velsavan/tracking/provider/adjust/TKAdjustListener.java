package com.velsavan.tracking.provider.adjust;

/**
 * Told of each deep link that Adjust's attribution delivers (a deferred deep link).
 */
public interface TKAdjustListener {
    void onDeeplinkResponse(String deeplink);
}
