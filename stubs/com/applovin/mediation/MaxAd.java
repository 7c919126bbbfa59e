// Stand-in for AppLovin's MAX mediation SDK, which can't be had here: one loaded ad. Its values come
// from the ad unit's catalog entry (network, eCPM) and ids: the revenue of an impression is the
// eCPM / 1000 in USD, and each load gets a new creative id.
package com.applovin.mediation;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class MaxAd {
    private static final AtomicInteger loads = new AtomicInteger();

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String networkName;
    private final double revenue;
    private final String creativeId;
    private final MaxAdWaterfallInfo waterfall;

    /** Made by the stand-in's ad classes for each load; networkName is null for an ad that didn't load. */
    public MaxAd(String adUnitId, MaxAdFormat format, String networkName, double revenue) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.networkName = networkName;
        this.revenue = revenue;
        this.creativeId = "creative-" + adUnitId + "-" + loads.incrementAndGet();
        this.waterfall = new MaxAdWaterfallInfo(adUnitId + "-waterfall");
    }

    public double getRevenue() {
        return revenue;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkPlacement() {
        if (networkName == null) return null;
        return networkName.toLowerCase(Locale.ROOT) + "-" + adUnitId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getAdReviewCreativeId() {
        return "review-" + creativeId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + ", format=" + format.getDisplayName() + ", network=" + networkName
                + ", revenue=" + revenue + ", creativeId=" + creativeId + "}";
    }
}
