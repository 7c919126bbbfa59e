package com.velsavan.ad.model.po;

import java.util.List;
import java.util.Map;

/**
 * An ad network of the ad config's "partners".
 */
public class AdPartner {
    public String name;
    public boolean banned;
    public boolean useAsMediationProvider;
    public String appId;
    public String appKey;
    public String appSignature;
    public List<String> zones;
    public Map<String, String> extraParams;
    public Map<String, String> bindedPartner;

    /**
     * This partner's name when it mediates the others, else null.
     */
    public String getMediationProvider() {
        return useAsMediationProvider ? name : null;
    }

    @Override
    public String toString() {
        return "AdPartner{name=" + name + ", banned=" + banned + ", useAsMediationProvider=" + useAsMediationProvider + "}";
    }
}
