// Stand-in for AppLovin's MAX mediation SDK, which can't be had here: the events of a banner view.
// The stand-in banner never expands, so expanded and collapsed are not reported.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
