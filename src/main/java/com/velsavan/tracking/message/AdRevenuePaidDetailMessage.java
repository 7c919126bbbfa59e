/*
 * Adds the ad's mediation platform, network, format and ad unit to the revenue-paid message, each
 * stored exactly as given, null included.
 */
package com.velsavan.tracking.message;

/**
 * Revenue of a mediated ad, with where it came from.
 */
public class AdRevenuePaidDetailMessage extends AdRevenuePaidBase {
    private final String adPlatform;
    private final String networkName;
    private final String format;
    private final String adUnitIdentifier;

    public AdRevenuePaidDetailMessage(double revenue, String adPlatform, String networkName, String format, String adUnitIdentifier) {
        super(revenue);
        this.adPlatform = adPlatform;
        this.networkName = networkName;
        this.format = format;
        this.adUnitIdentifier = adUnitIdentifier;
    }

    public String getAdPlatform() {
        return adPlatform;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getFormat() {
        return format;
    }

    public String getAdUnitIdentifier() {
        return adUnitIdentifier;
    }

    @Override
    public String toString() {
        // Joins the four source fields with "/", and a null field prints as "null": platform
        // "max", no network, format "banner" and unit "u1" give "max/null/banner/u1".
        return adPlatform + "/" + networkName + "/" + format + "/" + adUnitIdentifier;
    }
}
