package com.velsavan.core;

/**
 * Receives the values of {@link ConsentProgress}.
 */
public interface ZenUserConsentProgressListener {
    void onUserConsentProgress(int progress);
}
