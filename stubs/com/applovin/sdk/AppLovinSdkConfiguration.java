// Stand-in for the AppLovin SDK, which can't be had here: the configuration handed to the
// initialization listener, holding the device's country code.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    private final String countryCode;

    AppLovinSdkConfiguration(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
