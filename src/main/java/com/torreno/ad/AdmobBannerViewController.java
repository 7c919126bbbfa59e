/*
 * Manages one AdMob banner for an activity. The constructor builds the ad view, starts a load and
 * schedules a bounce animation that repeats every interval. Load callbacks record a cache state
 * that callers query through cacheSucceeded and cacheFailed, and a successful load is also
 * reported to the manager. showBannerAd and hideBannerAd track a showing flag and attach or detach
 * the view from the activity's content. setBannerPosition and onOrientationChanged reattach the
 * view with new layout params, and whether it is attached at all depends on the current
 * orientation and the manager's landscape and portrait support.
 */
package com.torreno.ad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.brilano.ad.AdMobBannerViewManager;
import com.brilano.tortanix.ZenLog;
import com.brilano.tortanix.TortaNix;

public class AdmobBannerViewController extends AdListener {
    private static String TAG = "adchannel_admob";
    private enum BANNER_CACHE_STATE {
        BANNER_CACHE_STATE_INITIAL,
        BANNER_CACHE_STATE_SUCCEEDED,
        BANNER_CACHE_STATE_FAILED
    };

    /**
     * Seconds between bounces. It is static, so setBannerAnimationInterval changes it for every
     * controller; each post multiplies it by 1000, e.g. 120 becomes 120000 ms.
     */
    private static int s_adAnimInterval = 120;

    /**
     * True from showBannerAd until hideBannerAd, even when orientation support kept the view from
     * being attached.
     */
    private boolean m_bannerAdShowing = false;
    /**
     * Starts INITIAL and is moved only by the onAdLoaded and onAdFailedToLoad callbacks; a later
     * load result overwrites the earlier one.
     */
    private BANNER_CACHE_STATE m_bannerCacheState = BANNER_CACHE_STATE.BANNER_CACHE_STATE_INITIAL;
    private AdView m_bannerView = null;
    private Activity m_activity = null;
    private Context m_context = null;

    private String m_admobUnitId = null;

    private AdMobBannerViewManager m_admobBannerViewManager = null;
    /**
     * 1 places the banner at the top; any other value places it at the bottom.
     */
    private int m_bannerPos = 0;

    /**
     * The running animation, kept so it can be stopped before the next one starts.
     */
    private YoYo.YoYoString m_animationRope = null;
    private Runnable m_animTask = null;

    public AdmobBannerViewController(Activity activity, String admobUnitId, AdMobBannerViewManager admobBannerViewManager) {
        m_admobUnitId = admobUnitId;
        m_admobBannerViewManager = admobBannerViewManager;

        m_activity = activity;
        m_context = activity;

        m_bannerView = new AdView(m_context);
        m_bannerView.setAdListener(this);
        // Fixed size of 320 by 42 density-independent pixels.
        m_bannerView.setAdSize(new AdSize(320, 42));
        m_bannerView.setAdUnitId(m_admobUnitId);
        m_bannerView.setBackgroundColor(Color.TRANSPARENT);

        // Loading starts at construction, before the view is attached anywhere.
        loadBannerAd();

        // The task reposts itself on every run, so the bounce repeats each interval, until the
        // activity is finishing or destroyed.
        m_animTask = new Runnable() {
            @Override
            public void run() {
                // Returning here without reposting is what ends the repeating chain.
                if (m_activity.isFinishing() || m_activity.isDestroyed()) {
                    return;
                }
                if (m_animationRope != null) {
                    // Stops the previous bounce so that two animations never run on the view at
                    // once.
                    m_animationRope.stop(true);
                }
                m_animationRope = YoYo.with(Techniques.BounceInLeft)
                        .duration(1000)
                        .playOn(m_bannerView);
                // Reads the static interval at each run, so a new interval applies from the next
                // cycle.
                TortaNix.AsyncRunOnUiThreadDelayed(m_animTask, s_adAnimInterval * 1000);
            }
        };
        TortaNix.AsyncRunOnUiThreadDelayed(m_animTask, s_adAnimInterval * 1000);
    }

    public boolean cacheSucceeded() {
        return m_bannerCacheState == BANNER_CACHE_STATE.BANNER_CACHE_STATE_SUCCEEDED;
    }

    public boolean cacheFailed() {
        return m_bannerCacheState == BANNER_CACHE_STATE.BANNER_CACHE_STATE_FAILED;
    }

    public void loadBannerAd() {
        // The request is built on the calling thread and lists two test device IDs; only loadAd
        // itself runs on the UI thread.
        final AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("518CC31D3475CC11F4DC27A821B3C953")
                .build();

        // This catch covers only the posting of the task; exceptions thrown by the load itself
        // happen later, outside it.
        try {
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_bannerView.loadAd(adRequest);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean willShowBannerAd() {
        boolean landscape = isLandscape();
        boolean landscapeBannerAdSupported = m_admobBannerViewManager.getLandscapeSupported();
        boolean portraitBannerAdSupported = m_admobBannerViewManager.getPortraitSupported();

        // E.g. landscape with landscape support gives true, while portrait without portrait
        // support gives false.
        return(((landscape == true) && (landscapeBannerAdSupported == true)) ||
               ((landscape == false) && (portraitBannerAdSupported == true)));
    }

    public void showBannerAd(boolean landscapeBannerAdSupported, boolean portraitBannerAdSupported) {
        ZenLog.print(TAG, "[" + m_admobUnitId + "] showBannerAd(landscapeBannerAdSupported: " + landscapeBannerAdSupported + ", portraitBannerAdSupported: " + portraitBannerAdSupported + ") is called.");

        // Repeated calls while showing do nothing, so the view is not added twice.
        if (m_bannerAdShowing == false) {
            m_bannerAdShowing = true;

            boolean willShow = willShowBannerAd();
            if (willShow == true) {
                ZenLog.print(TAG, "[" + m_admobUnitId + "] the banner ad will be shown");

                setPosition(false);
                m_bannerView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideBannerAd() {
        // The flag is cleared first, so a later onOrientationChanged does not show the banner
        // again.
        m_bannerAdShowing = false;

        ZenLog.print(TAG, "[" + m_admobUnitId + "] the banner ad will be hidden");
        hideBannerImplementation();
    }

    public void setBannerPosition(int pos) {
        // An unchanged position is ignored; while the banner is hidden only the value is stored,
        // and the next show uses it.
        if (m_bannerPos != pos) {
            m_bannerPos = pos;
            // Only a banner on screen is moved, and it is detached first so it can be added again.
            ViewGroup parent_view = (ViewGroup) m_bannerView.getParent();
            if (parent_view != null) {
                parent_view.removeView(m_bannerView);
                setPosition(false);
            }
        }
    }

    public void setBannerAnimationInterval(int interval) {
        s_adAnimInterval = interval;
    }

    public void onOrientationChanged()
    {
        ZenLog.print(TAG, "[" + m_admobUnitId + " the banner ad will adjust according to the fact that device orientation has changed");

        // If the banner ad is showing and device orientation has changed, we will rebuild the UI according to the new device orientation
        if (m_bannerAdShowing == true) {
            // if the ad view is still showing, just hide it and adjust its location according to new orientation
            hideBannerImplementation();
            // true tells setPosition to swap the decor view's width and height.
            boolean willShow = willShowBannerAd();
            if (willShow == true) {
                setPosition(true);
                m_bannerView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isLandscape() {
        Configuration sysConfiguration = m_context.getResources().getConfiguration();
        return sysConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void setPosition(boolean isOriChanged) {
        // Every placement also sets the window's keep-screen-on flag.
        m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Rect frameRect = getDisplaySize();
        int w = isOriChanged ? frameRect.height() : frameRect.width();
        // When isOriChanged is true, the decor height is used as the width and the decor width as
        // the base height. E.g. with a 1080x1920 decor, no swap and a 110 px ad, the bottom banner
        // gets w 1080 and h 1920*2-110=3730; a top banner gets h 110 instead.
        int h = (isOriChanged ? frameRect.width() : frameRect.height()) * 2 - m_bannerView.getAdSize().getHeightInPixels(m_activity);
        if (m_bannerPos == 1) {
            h = m_bannerView.getAdSize().getHeightInPixels(m_activity);
        }
        LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(w, h);
        if (m_bannerPos == 1) {
            adParams.gravity = Gravity.TOP;
        } else {
            adParams.gravity = Gravity.BOTTOM;
        }

        try {
            // addContentView throws if the view still has a parent, so callers detach it first;
            // any exception is printed and the banner stays where it was.
            m_activity.addContentView(m_bannerView, adParams);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    // event handler, override
    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Maps the code to a name by index, with a bounds check; e.g. 3 gives
        // "ERROR_CODE_NO_FILL", and 7 or -1 gives "UNKNOWN ERROR".
        String errorDesc[] = { "ERROR_CODE_INTERNAL_ERROR", "ERROR_CODE_INVALID_REQUEST", "ERROR_CODE_NETWORK_ERROR", "ERROR_CODE_NO_FILL" };
        ZenLog.print(TAG, "[" + m_admobUnitId + "]the banner ad is failed to load (error: " + (errorCode < 0 || errorCode >= errorDesc.length ? "UNKNOWN ERROR" : errorDesc[errorCode]) +")");
        // Only the state is recorded; the manager is not notified of failures.
        m_bannerCacheState = BANNER_CACHE_STATE.BANNER_CACHE_STATE_FAILED;
    }

    // event handler, override
    @Override
    public void onAdLoaded() {
        ZenLog.print(TAG, "[" + m_admobUnitId + "] the banner ad is loaded");
        m_bannerCacheState = BANNER_CACHE_STATE.BANNER_CACHE_STATE_SUCCEEDED;
        // The manager learns of the success by unit id.
        m_admobBannerViewManager.onCacheSucceeded(m_admobUnitId);
    }

    public String getAdmobUnitId() {
        return m_admobUnitId;
    }

    private Rect getDisplaySize() {

        // The decor view reports 0 by 0 before its first layout, which would give the banner
        // zero-sized params.
        int right = m_activity.getWindow().getDecorView().getWidth();
        int bottom = m_activity.getWindow().getDecorView().getHeight();

        return new Rect(0, 0, right, bottom);
    }

    private void hideBannerImplementation() {
        // The view is hidden first, then detached; with no parent, only the visibility changes.
        m_bannerView.setVisibility(View.GONE);
        ViewGroup parent_view = (ViewGroup) m_bannerView.getParent();
        if (parent_view != null)
            parent_view.removeView(m_bannerView);
    }
}
