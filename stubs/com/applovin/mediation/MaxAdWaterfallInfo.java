// Stand-in for AppLovin's MAX mediation SDK, which can't be had here: the waterfall an ad came from.
package com.applovin.mediation;

public final class MaxAdWaterfallInfo {
    private final String name;

    MaxAdWaterfallInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
