package com.velsavan.ad;

/**
 * The app's listener of one ad type: slot and the params given to show.
 */
public interface AdListener {
    default void onAdOpened(String slot, String customParams) {
        AdListenerDefaults.defaultOnAdOpened(this, slot, customParams);
    }

    default void onAdOpenFailed(String slot, String customParams) {
        AdListenerDefaults.defaultOnAdOpenFailed(this, slot, customParams);
    }

    default void onAdClosed(String slot, String customParams, boolean rewarded) {
        AdListenerDefaults.defaultOnAdClosed(this, slot, customParams, rewarded);
    }
}
