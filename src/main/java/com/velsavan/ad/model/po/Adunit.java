package com.velsavan.ad.model.po;

/**
 * One ad unit of a network, with the eCPM the config expects of it.
 */
public class Adunit {
    public String id;
    public String partner;
    public String secondaryId;
    public boolean isBidding;
    public boolean isSmartSeg;
    public float ecpm;
    public int duration;
    public int autoRewardAfterSeconds;

    @Override
    public String toString() {
        return "Adunit{" + partner + ":" + id + ", ecpm=" + ecpm + (isBidding ? ", bidding" : "") + "}";
    }
}
