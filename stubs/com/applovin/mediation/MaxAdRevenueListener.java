// Stand-in for AppLovin's MAX mediation SDK, which can't be had here: the revenue of a displayed
// ad, reported right after its display.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
