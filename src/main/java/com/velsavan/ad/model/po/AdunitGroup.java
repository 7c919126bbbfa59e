/*
 * A named group of ad units in a placement's config, flagged when it holds bidding units, with a
 * load timeout in seconds that defaults to 10.
 */
package com.velsavan.ad.model.po;

import java.util.ArrayList;
import java.util.List;

public class AdunitGroup {
    public String name;
    public boolean isBiddingGroup;
    public List<Adunit> adunits = new ArrayList<>();
    public float adLoadTimeOutSec = 10;

    /**
     * A group with one ad unit of the debug partner.
     */
    public static AdunitGroup createDebugGroup(String name) {
        AdunitGroup group = new AdunitGroup();
        group.name = name;
        Adunit adunit = new Adunit();
        adunit.id = name;
        // The debug partner; the unit's id reuses the group name.
        adunit.partner = "zendebug";
        group.adunits.add(adunit);
        return group;
    }

    @Override
    public String toString() {
        return "AdunitGroup{" + name + ", " + adunits + "}";
    }
}
