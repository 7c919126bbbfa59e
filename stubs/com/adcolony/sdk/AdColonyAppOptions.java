// Stand-in for the AdColony SDK, which can't be had here: app options, which keep what is set on
// them.
package com.adcolony.sdk;

public final class AdColonyAppOptions {
    private volatile String gdprConsentString;
    private volatile boolean gdprRequired;

    public AdColonyAppOptions setGDPRConsentString(String consentString) {
        gdprConsentString = consentString;
        return this;
    }

    public AdColonyAppOptions setGDPRRequired(boolean required) {
        gdprRequired = required;
        return this;
    }

    public String getGDPRConsentString() {
        return gdprConsentString;
    }

    public boolean getGDPRRequired() {
        return gdprRequired;
    }
}
