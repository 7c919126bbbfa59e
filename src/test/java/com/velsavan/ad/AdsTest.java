package com.velsavan.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velsavan.core.ZenApp;
import com.velsavan.server.SdkServer;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.Host;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ads.StandInAdActivity;

@RunWith(FreshSandboxRunner.class)
public class AdsTest {
    private SdkServer server;

    public static class RecordingListener implements AdBannerListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onAdOpened(String slot, String customParams) {
            events.add("opened " + slot + " " + customParams);
        }

        @Override
        public void onAdOpenFailed(String slot, String customParams) {
            events.add("openFailed " + slot + " " + customParams);
        }

        @Override
        public void onAdClosed(String slot, String customParams, boolean rewarded) {
            events.add("closed " + slot + " " + customParams + " " + rewarded);
        }

        @Override
        public void onAdHeightChanged(int height) {
            events.add("height " + height);
        }
    }

    @Before
    public void start() throws Exception {
        server = SdkStart.startServer();
        SdkStart.initZenApp(false);
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        ZenApp.INSTANCE.initOnMainActivityCreated(main);
        Wait.until(() -> AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("applovinMax"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void interstitialIsCachedShownAndClosed() throws Exception {
        RecordingListener listener = new RecordingListener();
        AdManager.getInstance().addInterstitialListener(listener);
        AdManager.getInstance().setAdTypeEnabled("interstitial", true);
        Wait.until(() -> AdManager.getInstance().hasInterstitial("default"));
        assertEquals(12.0f, AdManager.getInstance().getInterstitialEcpm("default"), 0.001f);

        AdManager.getInstance().showInterstitial("default", "level_end");
        StandInAdActivity ad = Host.launchStarted(StandInAdActivity.class);
        Wait.until(() -> listener.events.contains("opened default level_end"));
        Host.tap(ad, "Close");
        Wait.until(() -> listener.events.contains("closed default level_end false"));
    }
}
