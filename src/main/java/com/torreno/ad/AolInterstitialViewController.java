/*
 * Wraps an interstitial SDK ad for the shared interstitial base class. The constructor creates the
 * ad for a placement and registers this object as its listener. The base class drives loading
 * through cacheInterstitialImpl and display through showImpl. The SDK's load, load-failure, close
 * and click callbacks are passed to the base class's matching hooks.
 */
package com.torreno.ad;

import android.content.Context;

import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.brilano.ad.InterstitialViewManager;

public class AolInterstitialViewController extends InterstitialViewControllerBase implements InterstitialAd.InterstitialListener{
    private Context m_context = null;
    private String m_placementId = null;
    private InterstitialAd m_interstitialAd = null;

    public AolInterstitialViewController(Context context,
                                         String placementId,
                                         int delayToNextCache,
                                         int cacheTimes,
                                         InterstitialViewManager interstitialViewManager,
                                         boolean loadOnce) {
        super(delayToNextCache, cacheTimes, loadOnce, interstitialViewManager);
        m_context = context;
        m_placementId = placementId;

        try {
            // If creation throws, the exception is printed and the field stays null, which
            // cacheInterstitialImpl then reports as a load failure.
            m_interstitialAd = InterstitialAd.createInstance(m_placementId);
            m_interstitialAd.setListener(this);
        } catch (MMException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cacheInterstitialImpl() {
        // Without an instance from the constructor there is nothing to load.
        if (m_interstitialAd == null) {
            super.interstitialFailedToLoad("the interstitial instance was not created");
            return;
        }
        // Loads with null metadata; the result comes back through onLoaded or onLoadFailed.
        m_interstitialAd.load(m_context, null);
    }

    @Override
    public void showImpl() {
        try {
            // A show exception is only printed, and no base hook is called.
            m_interstitialAd.show(m_context);
        } catch (MMException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getAdUnitId() {
        return m_placementId;
    }

    @Override
    public void onLoaded(InterstitialAd interstitialAd) {
        super.interstitialDidLoad();
    }

    @Override
    public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
        // The error status's string form becomes the failure reason.
        super.interstitialFailedToLoad(interstitialErrorStatus.toString());
    }

    /**
     * Shown, show-failed, left-application and expired events are not passed to the base class.
     */
    @Override
    public void onShown(InterstitialAd interstitialAd) {

    }

    @Override
    public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
    }

    @Override
    public void onClosed(InterstitialAd interstitialAd) {
        super.interstitialDidDismiss();
    }

    @Override
    public void onClicked(InterstitialAd interstitialAd) {
        super.interstitialDidClick();
    }

    @Override
    public void onAdLeftApplication(InterstitialAd interstitialAd) {

    }

    @Override
    public void onExpired(InterstitialAd interstitialAd) {

    }
}
