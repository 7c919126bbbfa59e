package com.velsavan.ad.model.bo;

import com.velsavan.ad.model.po.AdunitGroup;

/**
 * The group of a placement's bidding ad units.
 */
public class BidInstanceGroup extends AdInstanceGroup {
    public static final String NAME = "_BIDDING_GROUP";

    protected BidInstanceGroup(Placement placement, AdunitGroup adunitGroup) {
        super(placement, adunitGroup);
    }

    public static BidInstanceGroup create(Placement placement, AdunitGroup adunitGroup) {
        if (placement == null || adunitGroup == null) {
            return null;
        }
        return new BidInstanceGroup(placement, adunitGroup);
    }

    /**
     * An empty bidding group, for bidding ad units added at run time.
     */
    public static BidInstanceGroup create(Placement placement) {
        AdunitGroup adunitGroup = new AdunitGroup();
        adunitGroup.name = NAME;
        adunitGroup.isBiddingGroup = true;
        return create(placement, adunitGroup);
    }
}
