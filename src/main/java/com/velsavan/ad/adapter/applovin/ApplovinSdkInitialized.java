package com.velsavan.ad.adapter.applovin;

/**
 * Posted sticky once the AppLovin SDK has started, with the country it found.
 */
public class ApplovinSdkInitialized {
    public final String countryCode;

    public ApplovinSdkInitialized(String countryCode) {
        this.countryCode = countryCode;
    }
}
