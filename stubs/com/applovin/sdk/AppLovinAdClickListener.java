// Stand-in for the AppLovin SDK, which can't be had here: a zone ad was clicked.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
