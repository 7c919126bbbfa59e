/*
 * Pairs an event name with its JSON parameters. A null parameters object becomes an empty one, so
 * getParameters never returns null.
 */
package com.velsavan.tracking.model.po;

import com.google.gson.JsonObject;

public class TKEvent {
    private final String name;
    private final JsonObject parameters;

    public TKEvent(String name, JsonObject parameters) {
        this.name = name;
        this.parameters = parameters == null ? new JsonObject() : parameters;
    }

    public String getName() {
        return name;
    }

    public JsonObject getParameters() {
        return parameters;
    }
}
