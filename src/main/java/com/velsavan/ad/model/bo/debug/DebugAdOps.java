package com.velsavan.ad.model.bo.debug;

/**
 * The events a debug ad's screen can fire.
 */
public interface DebugAdOps {
    void triggerDebugAdOpened();

    void triggerDebugAdOpenFailed();

    void triggerDebugAdClosed();

    void triggerDebugAdRewarded();

    void triggerDebugAdRevenuePaid(double revenue);
}
