// Stand-in for the AppLovin SDK, which can't be had here: the error a consent flow reports when it
// can't be shown.
package com.applovin.sdk;

public final class AppLovinCFError {
    private final String message;

    AppLovinCFError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AppLovinCFError{" + message + "}";
    }
}
