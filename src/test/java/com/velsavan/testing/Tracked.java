/*
 * Reads what the tracking destinations recorded during a test. awaitPackage polls the SdkServer's
 * packages for an event name through Wait.until, which moves Robolectric's clock on so that queued
 * sends can run. firebase and adjust read their lists at once and return the first Firebase event
 * or Adjust event that matches, or null.
 */
package com.velsavan.testing;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.velsavan.server.SdkServer;

import java.util.ArrayList;
import java.util.List;

/**
 * What the tracking destinations received: the tracking server stand-in, Firebase and Adjust.
 */
public class Tracked {
    /**
     * Keeps the server's order and returns an empty list when nothing matches; each package is
     * expected to carry an eventName field.
     */
    public static List<JsonObject> packages(SdkServer server, String eventName) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject pack : server.trackedPackages()) {
            if (eventName.equals(pack.get("eventName").getAsString())) {
                found.add(pack);
            }
        }
        return found;
    }

    /**
     * Polls until at least one match arrives, failing with AssertionError after the 10 s of
     * Wait.until, then queries again and returns the first match.
     */
    public static JsonObject awaitPackage(SdkServer server, String eventName) throws InterruptedException {
        Wait.until(() -> !packages(server, eventName).isEmpty());
        return packages(server, eventName).get(0);
    }

    /**
     * Only the first event with that name is seen; later ones with the same name are ignored.
     */
    public static FirebaseAnalytics.LoggedEvent firebase(String name) {
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getLoggedEvents()) {
            if (event.name.equals(name)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Calling equals on the token tolerates events whose own token is null.
     */
    public static AdjustEvent adjust(String token) {
        for (AdjustEvent event : Adjust.getTrackedEvents()) {
            if (token.equals(event.getEventToken())) {
                return event;
            }
        }
        return null;
    }
}
