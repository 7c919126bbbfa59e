package com.velsavan.ad.manager.loader;

import com.velsavan.ad.common.Configs;
import com.velsavan.core.config.loader.ZenConfigLoaderBase;

/**
 * Fetches a given ad config (by ad group id and version) from the ad config server.
 */
public class AdConfigLoaderByInfo extends ZenConfigLoaderBase {
    public AdConfigLoaderByInfo() {
        super(Configs.INSTANCE.getAdConfigByInfoApiUrl());
    }
}
