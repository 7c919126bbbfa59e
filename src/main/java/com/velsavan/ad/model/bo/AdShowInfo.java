package com.velsavan.ad.model.bo;

/**
 * One show of an ad: the slot, the game's params and when it was asked.
 */
public class AdShowInfo {
    public final String slot;
    public final String customParams;
    public final long showTime;

    public AdShowInfo(String slot, String customParams, long showTime) {
        this.slot = slot;
        this.customParams = customParams;
        this.showTime = showTime;
    }

    @Override
    public String toString() {
        return "AdShowInfo{slot=" + slot + ", customParams=" + customParams + ", showTime=" + showTime + "}";
    }
}
