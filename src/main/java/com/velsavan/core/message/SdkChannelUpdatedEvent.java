/*
 * An immutable event carrying a channel string to its receivers.
 */
package com.velsavan.core.message;

public class SdkChannelUpdatedEvent {
    private final String channel;

    public SdkChannelUpdatedEvent(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }
}
