/*
 * Adapts a rewarded-video SDK to the mediation rewarded-video adapter interface. initialize stores
 * the activity and listener, registers this object as the SDK's rewarded-video listener and starts
 * the SDK once. loadAd reports the SDK's current availability, and showVideo hands off to the SDK.
 * The SDK callbacks (availability, opened, started, ended, rewarded, closed, show failed) are
 * turned into listener calls, each posted to the UI thread. initialize must run first, because
 * loadAd and the availability callback call the stored listener without a null check.
 */
package com.tordenor.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.brilano.tortanix.ZenLog;
import com.brilano.tortanix.TortaNix;

/**
 * Bridges rewarded-video SDK callbacks to the mediation listener. Every callback is forwarded on
 * the UI thread through TortaNix.AsyncRunOnUiThread, not on the SDK's calling thread.
 */
public class TordeNorAdapter
    implements MediationRewardedVideoAdAdapter,  RewardedVideoListener{
    private static final String TAG = "TordeNorAdapter";
    /**
     * Supplied by initialize and replaced on each call; every forwarding path reads it, and it
     * stays null until initialize runs.
     */
    private MediationRewardedVideoAdListener m_mediationRewardedVideoAdListener = null;
    /**
     * Set once init has been issued, so a second initialize skips SDK setup; the activity and
     * listener are still replaced on every call.
     */
    private boolean m_initialized = false;
    private Activity m_activity = null;
    private TordeNorReward m_reward = null;

    @Override
    public void initialize(Context context,
                           MediationAdRequest mediationAdRequest,
                           String userId,
                           MediationRewardedVideoAdListener mediationRewardedVideoAdListener,
                           Bundle serverParameters,
                           Bundle networkExtras) {
        // The context must be an Activity; any other Context type throws ClassCastException here.
        m_activity = (Activity)context;
        m_mediationRewardedVideoAdListener = mediationRewardedVideoAdListener;

        if (!m_initialized) {
            ZenLog.print(TAG, "[TordeNor Rewarded Video]: Initializing sdk." );
            IronSource.setRewardedVideoListener(this);
            // The server parameters must be non-null. If the "parameter" key is absent, init receives null.
            String parameter = serverParameters.getString("parameter");
            // Only the rewarded-video ad unit is initialized.
            IronSource.init(m_activity, parameter, IronSource.AD_UNIT.REWARDED_VIDEO);
            m_initialized = true;

            // Inside the anonymous Runnable, this is the Runnable, so the outer adapter is
            // captured as a final local for the listener call; every callback below repeats this
            // pattern.
            final TordeNorAdapter adapter = this;
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Success is reported as soon as init has been issued; no SDK confirmation is
                    // awaited.
                    m_mediationRewardedVideoAdListener.onInitializationSucceeded(adapter);
                }
            });
        }
    }

    @Override
    public void loadAd(MediationAdRequest mediationAdRequest, Bundle serverParameters, Bundle networkExtras) {
        // loadAd makes no request of its own; it reads whether a video is ready now. If none is
        // ready it fails with NO_FILL, but a later availability change can still report onAdLoaded
        // through onRewardedVideoAvailabilityChanged.
        boolean isAvailable = IronSource.isRewardedVideoAvailable();
        if (isAvailable) {
            ZenLog.print(TAG, "[TordeNor Rewarded Video]: the video is available.");

            final TordeNorAdapter adapter = this;
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_mediationRewardedVideoAdListener.onAdLoaded(adapter);
                }
            });
        } else {
            ZenLog.print(TAG, "[TordeNor Rewarded Video]: the video is unavailable.");
            final TordeNorAdapter adapter = this;
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_mediationRewardedVideoAdListener.onAdFailedToLoad(adapter, AdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }
    }

    @Override
    public void showVideo() {
        // No placement name is passed; the outcome arrives through the opened, started, ended,
        // rewarded, closed or show-failed callbacks below.
        IronSource.showRewardedVideo();
    }

    @Override
    public boolean isInitialized() {
        // Reflects only that init was issued, not whether the SDK finished initializing.
        return m_initialized;
    }

    /**
     * The adapter does nothing on the host's destroy, pause or resume events.
     */
    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onRewardedVideoAdOpened() {
        // The event is dropped when no listener has been set.
        if (m_mediationRewardedVideoAdListener != null) {
            ZenLog.print(TAG, "[TordeNor Rewarded Video]: the video displayed.");
            final TordeNorAdapter adapter = this;
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_mediationRewardedVideoAdListener.onAdOpened(adapter);
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (m_mediationRewardedVideoAdListener != null) {
            ZenLog.print(TAG, "[TordeNor Rewarded Video]: the video closed.");
            final TordeNorAdapter adapter = this;
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_mediationRewardedVideoAdListener.onAdClosed(adapter);
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        // Every availability change is reported as a load result, even with no loadAd pending:
        // true gives onAdLoaded, and false gives onAdFailedToLoad with NO_FILL.
        if (available) {
            ZenLog.print(TAG, "[TordeNor Rewarded Video]: the video loaded.");
            final TordeNorAdapter adapter = this;
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_mediationRewardedVideoAdListener.onAdLoaded(adapter);
                }
            });
        } else {
            ZenLog.print(TAG, "[TordeNor Rewarded Video]: the video failed to load.");
            final TordeNorAdapter adapter = this;
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_mediationRewardedVideoAdListener.onAdFailedToLoad(adapter, AdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdStarted() {
        if (m_mediationRewardedVideoAdListener != null) {
            ZenLog.print(TAG, "[TordeNor Rewarded Video]: the video started.");
            final TordeNorAdapter adapter = this;
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_mediationRewardedVideoAdListener.onVideoStarted(adapter);
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdEnded() {
        if (m_mediationRewardedVideoAdListener != null) {
            ZenLog.print(TAG, "[TordeNor Rewarded Video]: the video ended.");
            final TordeNorAdapter adapter = this;
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The close itself comes later through onRewardedVideoAdClosed.
                    m_mediationRewardedVideoAdListener.onVideoCompleted(adapter);
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        // The reward always has type "coin" and amount 0. It is built before the listener check,
        // and the placement argument is not read.
        final TordeNorReward reward = new TordeNorReward("coin", 0);
        if (m_mediationRewardedVideoAdListener != null) {
            ZenLog.print(TAG, "[TordeNor Rewarded Video]: granted reward for the user.");
            final TordeNorAdapter adapter = this;
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_mediationRewardedVideoAdListener.onRewarded(adapter, reward);
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(final IronSourceError error) {
        if (m_mediationRewardedVideoAdListener != null) {
            // The error only reaches the log; the listener gets no error detail.
            ZenLog.print(TAG, "[TordeNor Rewarded Video]: the video failed to show: " + error);
            final TordeNorAdapter adapter = this;
            TortaNix.AsyncRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener has no show failure, so the show ends as closed.
                    m_mediationRewardedVideoAdListener.onAdClosed(adapter);
                }
            });
        }
    }

    /**
     * Immutable RewardItem holding the type and amount given at construction.
     */
    private class TordeNorReward implements RewardItem {
        private final String m_type;
        private final int m_amount;

        public TordeNorReward(String type, int amount) {
            m_type = type;
            m_amount = amount;
        }

        @Override
        public int getAmount() {
            return m_amount;
        }

        @Override
        public String getType() {
            return m_type;
        }
    }
}
