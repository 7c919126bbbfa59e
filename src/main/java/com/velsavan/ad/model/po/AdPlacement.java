package com.velsavan.ad.model.po;

import java.util.Map;

/**
 * A slot of an ad type: how many ads to keep cached, its alternate slot and its ad unit groups by
 * name.
 */
public class AdPlacement {
    public String slot;
    public int minCacheCount;
    public int maxCacheCount;
    public String alternate;
    public boolean disableDefaultAsAlternate;
    public Map<String, AdunitGroup> adunitGroup;

    @Override
    public String toString() {
        return "AdPlacement{slot=" + slot + ", minCacheCount=" + minCacheCount + ", maxCacheCount=" + maxCacheCount
                + ", alternate=" + alternate + ", groups=" + (adunitGroup == null ? null : adunitGroup.keySet()) + "}";
    }
}
