// Stand-in for the AppLovin SDK, which can't be had here: the targeting data keep the keywords set
// on them (null when none are set).
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppLovinTargetingData {
    private volatile List<String> keywords;

    AppLovinTargetingData() {
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords == null ? null : Collections.unmodifiableList(new ArrayList<>(keywords));
    }
}
