// Stand-in for the Adjust attribution SDK (com.adjust.sdk, v4 API), which can't be had here.
// The settings Adjust.onCreate starts the stand-in with.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";
    public static final String ENVIRONMENT_SANDBOX = "sandbox";

    private final Context context;
    private final String appToken;
    private final String environment;
    private OnDeeplinkResponseListener deeplinkResponseListener;

    /**
     * Keeps the arguments unchecked, unlike the real SDK, which validates the app token and
     * environment; here they only appear in toString.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        this.deeplinkResponseListener = listener;
    }

    Context getContext() {
        return context;
    }

    OnDeeplinkResponseListener getDeeplinkResponseListener() {
        return deeplinkResponseListener;
    }

    @Override
    public String toString() {
        return "AdjustConfig{appToken=" + appToken + ", environment=" + environment + "}";
    }
}
