// Stand-in for the AppLovin SDK, which can't be had here: shows a loaded zone interstitial in the
// plain stand-in ad activity, reporting it displayed when the activity is created, clicked when its
// text is tapped and hidden when it is closed.
package com.applovin.adview;

import android.content.Context;
import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

import standin.ads.StandInAdSession;
import standin.ads.StandInAds;

public final class AppLovinInterstitialAdDialog {
    private final Context context;
    private volatile AppLovinAdDisplayListener displayListener;
    private volatile AppLovinAdClickListener clickListener;

    AppLovinInterstitialAdDialog(Context context) {
        this.context = context;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void showAndRender(final AppLovinAd ad) {
        if (ad == null) {
            Log.w("StandInAds", "AppLovin showAndRender without an ad");
            return;
        }
        StandInAds.show(context, new StandInAdSession("Ad " + ad.getNetwork() + " " + ad.getZoneId()) {
            @Override
            protected void onShown() {
                AppLovinAdDisplayListener listener = displayListener;
                if (listener != null) listener.adDisplayed(ad);
            }

            @Override
            protected void onClicked() {
                AppLovinAdClickListener listener = clickListener;
                if (listener != null) listener.adClicked(ad);
            }

            @Override
            protected void onClosed() {
                AppLovinAdDisplayListener listener = displayListener;
                if (listener != null) listener.adHidden(ad);
            }
        });
    }
}
