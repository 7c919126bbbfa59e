package com.velsavan.ad.partner;

import com.velsavan.ad.model.bo.AdInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * For networks that address ads by ad unit id: keeps the instance of each id, and hands the
 * network's id-keyed callbacks to it.
 */
public abstract class PartnerInstanceConnector {
    private final Map<String, AdInstance> instances = new ConcurrentHashMap<>();

    /**
     * Takes the instance as the one of its ad unit id; a subclass then starts the network's load.
     */
    public boolean cache(AdInstance instance) {
        if (instance == null || instance.adunit == null || instance.adunit.id == null) {
            return false;
        }
        instances.put(instance.adunit.id, instance);
        return true;
    }

    public abstract boolean isReady(AdInstance instance);

    public abstract boolean show(AdInstance instance);

    public void onAdLoadSucceed(String id) {
        AdInstance instance = instances.get(id);
        if (instance != null) instance.onAdLoadSucceed();
    }

    public void onAdLoadFailed(String id, String message) {
        AdInstance instance = instances.get(id);
        if (instance != null) instance.onAdLoadFailed(message);
    }

    public void onAdOpened(String id) {
        AdInstance instance = instances.get(id);
        if (instance != null) instance.onAdOpened();
    }

    public void onAdOpenFailed(String id, String message) {
        AdInstance instance = instances.get(id);
        if (instance != null) instance.onAdOpenFailed(message);
    }

    public void onAdClosed(String id) {
        AdInstance instance = instances.get(id);
        if (instance != null) instance.onAdClosed();
    }

    public void onAdClicked(String id) {
        AdInstance instance = instances.get(id);
        if (instance != null) instance.onAdClicked();
    }

    public void onAdRewarded(String id) {
        AdInstance instance = instances.get(id);
        if (instance != null) instance.onAdRewarded();
    }
}
