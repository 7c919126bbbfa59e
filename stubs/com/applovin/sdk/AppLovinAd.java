// Stand-in for the AppLovin SDK, which can't be had here: a loaded zone ad.
package com.applovin.sdk;

public final class AppLovinAd {
    private final String zoneId;
    private final String network;

    AppLovinAd(String zoneId, String network) {
        this.zoneId = zoneId;
        this.network = network;
    }

    public String getZoneId() {
        return zoneId;
    }

    /** The network of the ad's catalog entry, for the stand-in ad activity's text. */
    public String getNetwork() {
        return network;
    }

    @Override
    public String toString() {
        return "AppLovinAd{zoneId=" + zoneId + ", network=" + network + "}";
    }
}
