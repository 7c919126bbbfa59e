// Stand-in for the AdColony SDK, which can't be had here: the reward of a rewarded zone's ad.
package com.adcolony.sdk;

public final class AdColonyReward {
    private final String zoneId;

    AdColonyReward(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }
}
