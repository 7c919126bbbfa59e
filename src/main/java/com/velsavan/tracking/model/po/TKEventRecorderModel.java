package com.velsavan.tracking.model.po;

/**
 * How one provider records one event (from the tracking config's "events"): its event token and,
 * for level events, the level.
 */
public class TKEventRecorderModel {
    public String provider;
    public String eventToken;
    public int level;

    public TKEventRecorderModel(String provider) {
        this.provider = provider;
    }
}
