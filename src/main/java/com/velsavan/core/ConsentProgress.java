/*
 * The steps of the user consent flow, each with a fixed int value from 0 to 3.
 */
package com.velsavan.core;

public enum ConsentProgress {
    ConsentStarted(0),
    ConsentPrivacyPrompted(1),
    ConsentPrivacyAccepted(2),
    ConsentDone(3);

    private final int value;

    ConsentProgress(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
