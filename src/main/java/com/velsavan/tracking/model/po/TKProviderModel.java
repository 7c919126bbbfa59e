package com.velsavan.tracking.model.po;

/**
 * A provider of the tracking config's "providers".
 */
public class TKProviderModel {
    public String provider;
    public String appToken;
    public String deeplinkScheme;
    public String betaUrl;
    public String prodUrl;
    public boolean isAutoRecord;
}
