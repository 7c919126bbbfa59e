package com.velsavan.core.util;

import com.velsavan.core.ZenApp;

/**
 * HTTP bodies are logged in non-production builds only.
 */
public class DebuggingUtil {
    public static boolean getHttpDebuggingEnabled() {
        return !ZenApp.INSTANCE.isProduction();
    }
}
