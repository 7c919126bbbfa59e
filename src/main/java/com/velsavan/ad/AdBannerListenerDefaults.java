/*
 * Empty fallback for banner height changes; both arguments are ignored.
 */
package com.velsavan.ad;

public final class AdBannerListenerDefaults {

    public static void defaultOnAdHeightChanged(AdBannerListener adBannerListener, int newHeight) {

    }

}
