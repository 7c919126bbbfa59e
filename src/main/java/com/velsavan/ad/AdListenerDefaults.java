/*
 * Empty fallbacks for the opened, open-failed and closed callbacks; each method ignores its
 * listener, slot, custom parameters and reward flag.
 */
package com.velsavan.ad;

public final class AdListenerDefaults {

    public static void defaultOnAdOpened(AdListener adListener, String slot, String customParams) {

    }

    public static void defaultOnAdOpenFailed(AdListener adListener, String slot, String customParams) {

    }

    public static void defaultOnAdClosed(AdListener adListener, String slot, String customParams, boolean rewarded) {

    }
}
