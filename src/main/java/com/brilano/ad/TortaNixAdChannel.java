/*
 * Defines the contract every ad channel implements: lifecycle hooks that default to doing nothing,
 * abstract interstitial, banner and cross-promotion operations, and one static path for reporting
 * a finished show to native code. Notify_OnAdFinished never calls native code directly; it queues
 * a Runnable through TortaNix.AsyncRunOnGLThread, and that Runnable passes the channel name, flag
 * and numeric result to onAdFinished.
 */
package com.brilano.ad;

import com.torreno.ad.ZenShowAdProtocal;
import com.brilano.types.ZEN_AD_SHOW_RESULTS;
import com.brilano.tortanix.TortaNix;

import java.util.HashMap;

public abstract class TortaNixAdChannel {
    /**
     * Lifecycle hooks are empty, so a subclass overrides only the ones it needs.
     */
    public void onStart() {
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    public void onDestroy() {

    }

    public void onBackPressed() {

    }

    public abstract String getChannelName();
    public abstract boolean isAdReady();
    public abstract boolean isBannerAdReady();
    public abstract void showAdWhenReady(int iFlag);
    public abstract void showAd(int iFlag);
    public abstract void loadAd();
    public abstract void showBannerAd(boolean landscapeBannerAdSupported, boolean portraitBannerAdSupported);
    public abstract void reloadAd();
    public abstract void hideBannerAd();
    public abstract boolean isCrossPromoteSupported();
    public abstract void showCrossPromoteAd(int iFlag);
    public abstract void setBannerAnimationInterval(int duration);
    public abstract void setBannerPosition(int pos);
    public abstract int[] queryBannerAdStateByChannel();
    public abstract void onOrientationChanged();
    public abstract String getInvalidAdUnitId();
    public abstract void onShowAdFailed(int iFlag);
    public abstract void onShowAdFailed(String slotName, int flag);
    public abstract HashMap<String, ZenShowAdProtocal> getLoadedAdUnits();
    public abstract void reloadOutOfDateAds(int limit);

    private static native void onAdFinished(String channelName, int flag, int result);

    /**
     * The enum is converted with value() inside run, so a null result fails only when the queued
     * task runs, not at this call.
     */
    public static void Notify_OnAdFinished(final String channelName, final int flag, final ZEN_AD_SHOW_RESULTS result) {
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                onAdFinished(channelName, flag, result.value());
            }
        });
    }
}
