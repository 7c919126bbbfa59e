package com.velsavan.ad;

/**
 * A banner listener also learns the banner's height (dp) when it changes; 0 when it is hidden.
 */
public interface AdBannerListener extends AdListener {
    default void onAdHeightChanged(int height) {
        AdBannerListenerDefaults.defaultOnAdHeightChanged(this, height);
    }
}
