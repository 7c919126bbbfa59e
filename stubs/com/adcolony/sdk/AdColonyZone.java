// Stand-in for the AdColony SDK, which can't be had here: the zone of a request that was not filled.
package com.adcolony.sdk;

public final class AdColonyZone {
    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }
}
