/*
 * Loads and shows an AdMob app-open ad for one adunit, bridging Google Mobile Ads callbacks to the
 * AppOpenInstance lifecycle. cacheImpl and showImpl both post their work to the UI thread and
 * return true at once. The real outcome reaches the base through the load callback and through the
 * full-screen callback set just before show. Both use AdManager's current activity. The loaded ad
 * is kept in appOpenAd, which isReady checks and which is cleared on dismissal or release, so a
 * dismissed ad needs a new load.
 */
package com.velsavan.ad.adapter.admob.appopen;

import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AppOpenInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public class AdmobAppOpenInstance extends AppOpenInstance {

    private AppOpenAd appOpenAd;

    /**
     * Created once per instance and reused by every load; a successful load replaces any earlier
     * ad.
     */
    private AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(AppOpenAd appOpenAd) {
            AdmobAppOpenInstance.this.appOpenAd = appOpenAd;
            onAdLoadSucceed();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            onAdLoadFailed(loadAdError.getMessage());
        }
    };

    @Override
    public long getValidityPeriod() {
        // 4 h × 60 min × 60 s × 1000 ms = 14,400,000 ms, four hours; the product fits in int
        // before widening to long.
        return 4 * 60 * 60 * 1000;
    }

    public AdmobAppOpenInstance(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        super(adunit, adInstanceListener, adunitGroup);
    }

    @Override
    public boolean cacheImpl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Anything other than landscape, such as an undefined orientation, is requested as
                // portrait.
                int orientation = AdManager.getInstance().getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                        ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                AdRequest.Builder builder = new AdRequest.Builder();
                Bundle bundle = new Bundle();
                bundle.putString("npa", "0");
                AdRequest adRequest = builder.build();
                AppOpenAd.load(AdManager.getInstance().getActivity().getApplication(), adunit.id, adRequest, orientation, loadCallback);
            }
        });
        return true;
    }

    @Override
    public boolean isReady() {
        return appOpenAd != null && super.isReady();
    }

    @Override
    public boolean showImpl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before show so that open, failure and dismiss events from this showing
                    // reach the base.
                    appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            appOpenAd = null;
                            onAdClosed();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError error) {
                            onAdOpenFailed(error.getMessage());
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            onAdOpened();
                        }
                    });
                    appOpenAd.show(AdManager.getInstance().getActivity());
                } catch (Exception  e) {
                    e.printStackTrace();
                    onAdOpenFailed(e.getLocalizedMessage());
                }
            }
        });

        return true;
    }

    @Override
    public void releaseAd() {
        if(appOpenAd != null) {
            appOpenAd = null;
        }
    }
}
