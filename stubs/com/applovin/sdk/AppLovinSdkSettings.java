// Stand-in for the AppLovin SDK, which can't be had here: the SDK settings, which keep what is set
// on them (extra parameters, creative debugger, verbose logging).
package com.applovin.sdk;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile boolean creativeDebuggerEnabled;
    private volatile boolean verboseLogging;

    public AppLovinSdkSettings(Context context) {
    }

    public void setExtraParameter(String key, String value) {
        if (key == null) return;
        extraParameters.put(key, value);
    }

    public Map<String, String> getExtraParameters() {
        synchronized (extraParameters) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(extraParameters));
        }
    }

    public boolean isCreativeDebuggerEnabled() {
        return creativeDebuggerEnabled;
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }
}
