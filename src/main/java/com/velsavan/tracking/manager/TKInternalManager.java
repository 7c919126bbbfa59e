package com.velsavan.tracking.manager;

import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.tracking.manager.protocol.TKSDKEvent;
import com.velsavan.tracking.model.po.TKEvent;

/**
 * The SDK's own events, which go to the SDK HTTP provider only.
 */
public class TKInternalManager {
    public static void trackSDKEventWithSdkHttp(TKEvent event) {
        TKSDKEvent sdkEvent = new TKSDKEvent(event.getName(), ZenApp.getSdkVersion(),
                event.getParameters().toString(), ZenRuntimeProperties.getUserId());
        TKManager.getInstance().getEventDispatcher().trackSDKEvent(sdkEvent, false);
    }
}
