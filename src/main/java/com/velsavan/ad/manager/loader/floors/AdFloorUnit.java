package com.velsavan.ad.manager.loader.floors;

/**
 * The price floor of one ad unit: the eCPM its network is expected to pay.
 */
public class AdFloorUnit {
    public String networkName;
    public float ecpm;
}
