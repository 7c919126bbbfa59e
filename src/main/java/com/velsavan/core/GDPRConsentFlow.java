package com.velsavan.core;

/**
 * A consent flow run by a partner SDK instead of ZenUserConsent's own dialogs.
 */
public interface GDPRConsentFlow {
    boolean isGDPRConsentFlowEnabled();

    void showGDPRConsentFlow();
}
