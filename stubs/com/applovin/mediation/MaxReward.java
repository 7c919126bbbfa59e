// Stand-in for AppLovin's MAX mediation SDK, which can't be had here: the reward of a rewarded ad
// watched to its close. The callers only receive it.
package com.applovin.mediation;

public final class MaxReward {
    private final String adUnitId;

    /** Made by the stand-in's rewarded ad. */
    public MaxReward(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String toString() {
        return "MaxReward{adUnitId=" + adUnitId + "}";
    }
}
