package com.velsavan.ad;

/**
 * No-op fallbacks for AdListener callbacks; every method ignores all of its arguments.
 */
public final class AdListenerDefaults {

    public static void defaultOnAdOpened(AdListener adListener, String adUnitId, String pluginName) {

    }

    public static void defaultOnAdOpenFailed(AdListener adListener, String adUnitId, String error) {

    }

    public static void defaultOnAdClosed(AdListener adListener, String adUnitId, String pluginName, boolean isComplete) {

    }
}
