package com.velsavan.core.util;

import android.app.Application;

import com.velsavan.core.config.CoreConfig;
import com.velsavan.core.config.ZenConfigManager;

/**
 * The core settings in force, read from the "core" section of the SDK config each time, since
 * ZenApp creates this before the config is loaded.
 */
public class CoreSetting {
    public CoreSetting(Application application) {
    }

    public boolean isGZipEnabled() {
        CoreConfig coreConfig = ZenConfigManager.getInstance().getCoreConfig();
        return coreConfig != null && coreConfig.isGZipEnabled();
    }
}
