package com.velsavan.tracking.manager;

import com.google.gson.JsonParser;
import com.velsavan.tracking.TKConstants;
import com.velsavan.tracking.manager.protocol.TKSDKEvent;
import com.velsavan.tracking.model.po.TKEvent;
import com.velsavan.tracking.model.po.TKEventRecorderModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Knows which provider records which event (the recorder models), and keeps the SDK events sent
 * in this run.
 */
public class TKEventDispatcher {
    private final Map<String, List<TKEventRecorderModel>> recorders = new ConcurrentHashMap<>();
    private final List<TKSDKEvent> sdkEvents = new CopyOnWriteArrayList<>();

    public void registerEventModelWithRecorder(String eventName, TKEventRecorderModel model) {
        recorders.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(model);
    }

    /**
     * The recorder models of this event for this provider; empty when it has none.
     */
    List<TKEventRecorderModel> getRecorderModels(String eventName, String provider) {
        List<TKEventRecorderModel> models = new ArrayList<>();
        List<TKEventRecorderModel> registered = recorders.get(eventName);
        if (registered != null) {
            for (TKEventRecorderModel model : registered) {
                if (provider.equals(model.provider)) {
                    models.add(model);
                }
            }
        }
        return models;
    }

    List<String> getRegisteredEventNames() {
        return new ArrayList<>(recorders.keySet());
    }

    /**
     * Sends the event through the SDK HTTP provider; a first send also keeps it.
     */
    public void trackSDKEvent(TKSDKEvent event, boolean isResend) {
        if (!isResend) {
            sdkEvents.add(event);
        }
        TKManager.getInstance().trackEventByProvider(TKConstants.ZENTRACKING_PROVIDER_SDK_HTTP,
                new TKEvent(event.name, JsonParser.parseString(event.params).getAsJsonObject()));
    }

    List<TKSDKEvent> getSDKEvents() {
        return sdkEvents;
    }
}
