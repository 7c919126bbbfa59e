package com.velsavan.ad.manager.loader.floors;

import java.util.HashMap;
import java.util.Map;

/**
 * The floors server's answer: floors by slot, then by ad unit id.
 */
public class AdFloors {
    public Map<String, Map<String, AdFloorUnit>> floors = new HashMap<>();
}
