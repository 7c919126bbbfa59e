package com.velsavan.tracking.manager.internal;

import com.velsavan.core.ZenApp;

public class TKNetworkUtils {
    /**
     * The SDK agent server's base URL, ending in "/".
     */
    public static String getBaseUrl() {
        return ZenApp.INSTANCE.getServerInfo().getSdkAgentServerUrl() + "/";
    }
}
