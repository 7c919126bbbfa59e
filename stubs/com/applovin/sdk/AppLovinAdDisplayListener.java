// Stand-in for the AppLovin SDK, which can't be had here: a zone ad was shown or hidden.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
