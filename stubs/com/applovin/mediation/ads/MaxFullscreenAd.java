// Stand-in for AppLovin's MAX mediation SDK, which can't be had here: what the full-screen MAX ads
// (interstitial, rewarded, app open) share. A load looks the ad unit up in the ad catalog
// (standin.ads.AdCatalog) and reports loaded or a no-fill error on the main looper. A show uses up
// the loaded ad and opens the plain stand-in ad activity: its creation reports displayed and then
// the revenue, a tap on its text a click, and its close hidden.
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import standin.ads.AdCatalog;
import standin.ads.StandInAdSession;
import standin.ads.StandInAds;

abstract class MaxFullscreenAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private volatile Context context;
    private volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd loadedAd;
    private volatile boolean loading;
    private volatile boolean showing;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format, Context context) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.context = context;
        StandInAds.rememberContext(context);
    }

    final void setContext(Context context) {
        if (context != null) this.context = context;
    }

    final void listen(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        if (loading) return;
        loading = true;
        StandInAds.postToMain(() -> {
            loading = false;
            AdCatalog.Entry entry = AdCatalog.find(adUnitId);
            MaxAdListener l = listener;
            if (entry == null) {
                loadedAd = null;
                if (l != null) l.onAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, format, entry.network, entry.revenuePerImpression());
            loadedAd = ad;
            if (l != null) l.onAdLoaded(ad);
        });
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
        loadedAd = null;
    }

    public boolean isReady() {
        return loadedAd != null && !showing;
    }

    public void showAd() {
        showAd(null);
    }

    public void showAd(String placement) {
        final MaxAd ad = loadedAd;
        if (ad == null || showing) {
            final MaxAd failed = ad != null ? ad : new MaxAd(adUnitId, format, null, 0);
            final String why = ad == null ? "No ad loaded" : "An ad is already showing";
            StandInAds.postToMain(() -> {
                MaxAdListener l = listener;
                if (l != null) l.onAdDisplayFailed(failed, new MaxError(MaxError.DISPLAY_FAILED, why));
            });
            return;
        }
        loadedAd = null;
        showing = true;
        String text = "Ad " + ad.getNetworkName() + " " + adUnitId + (placement != null ? "\n" + placement : "");
        boolean started = StandInAds.show(context, new StandInAdSession(text) {
            @Override
            protected void onShown() {
                MaxAdListener l = listener;
                if (l != null) l.onAdDisplayed(ad);
                MaxAdRevenueListener r = revenueListener;
                if (r != null) r.onAdRevenuePaid(ad);
                afterDisplayed(ad);
            }

            @Override
            protected void onClicked() {
                MaxAdListener l = listener;
                if (l != null) l.onAdClicked(ad);
            }

            @Override
            protected void onClosed() {
                showing = false;
                beforeHidden(ad);
                MaxAdListener l = listener;
                if (l != null) l.onAdHidden(ad);
            }
        });
        if (!started) {
            showing = false;
            StandInAds.postToMain(() -> {
                MaxAdListener l = listener;
                if (l != null) l.onAdDisplayFailed(ad, new MaxError(MaxError.DISPLAY_FAILED, "Can't start the ad activity"));
            });
        }
    }

    /** Right after displayed and the revenue: the rewarded ad's video start. */
    void afterDisplayed(MaxAd ad) {
    }

    /** Right before hidden: the rewarded ad's video end and reward. */
    void beforeHidden(MaxAd ad) {
    }
}
