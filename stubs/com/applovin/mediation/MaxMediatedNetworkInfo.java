// Stand-in for AppLovin's MAX mediation SDK, which can't be had here: a network that MAX mediates
// (the stand-in lists those of its ad catalog).
package com.applovin.mediation;

public final class MaxMediatedNetworkInfo {
    private final String name;
    private final String adapterVersion;
    private final String sdkVersion;

    /** Made by the stand-in's AppLovinSdk. */
    public MaxMediatedNetworkInfo(String name, String adapterVersion, String sdkVersion) {
        this.name = name;
        this.adapterVersion = adapterVersion;
        this.sdkVersion = sdkVersion;
    }

    public String getName() {
        return name;
    }

    public String getAdapterVersion() {
        return adapterVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }
}
