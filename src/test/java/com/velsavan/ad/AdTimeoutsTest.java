package com.velsavan.ad;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;
import com.velsavan.testing.Fixtures;
import com.velsavan.testing.FreshSandboxRunner;
import com.velsavan.testing.SdkStart;
import com.velsavan.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The ad instances' own timeouts, with a network that never answers a load ("silent-load") and one
 * whose ad never opens ("silent-open").
 */
@RunWith(FreshSandboxRunner.class)
public class AdTimeoutsTest {
    /**
     * cacheImpl reports a loaded ad only for silent-open; silent-load returns true without ever
     * calling onAdLoadSucceed, so it stays loading until its timeout.
     */
    public static class SilentInstance extends InterInstance {
        SilentInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
            super(adunit, listener, group);
        }

        @Override
        public boolean cacheImpl() {
            if (adunit.id.equals("silent-open")) {
                onAdLoadSucceed();
            }
            return true;
        }

        @Override
        public boolean showImpl() {
            return true;
        }

        @Override
        public void releaseAd() {
        }
    }

    public static class SilentPartner extends PartnerInstance {
        @Override
        public String getPartnerName() {
            return "silent";
        }

        @Override
        public String getSDKVersion() {
            return "1";
        }

        @Override
        public boolean initialize(Context context, AdPartner adpartner, OnInitializeListener listener) {
            // Answers at once with success, so the partner is ready without any network.
            listener.onInitialized(true);
            return true;
        }

        @Override
        public AdInstance createInterstitial(Adunit unit, AdInstanceListener listener, AdunitGroup group) {
            return new SilentInstance(unit, listener, group);
        }

        @Override
        public AdInstance createRewardedVideo(Adunit unit, AdInstanceListener listener, AdunitGroup group) {
            return null;
        }
    }

    /**
     * Walks every group of the default interstitial placement and returns the instance with the
     * given adunit id, or null when none matches.
     */
    private static AdInstance instance(String id) {
        for (AdInstanceGroup group : AdManager.getInstance().getInterstitialManager().getPlacement("default").getAdInstanceGroups()) {
            for (AdInstance instance : group.getInstances()) {
                if (instance.adunit.id.equals(id)) {
                    return instance;
                }
            }
        }
        return null;
    }

    @Test
    public void aLoadThatNeverAnswersAndAnAdThatNeverOpensTimeOut() throws Exception {
        // One slot needing one cached ad, a load timeout of 5 seconds, and two units: silent-load
        // with eCPM 9 and silent-open with eCPM 1.
        Fixtures.storeAdConfig("{\"partners\":[{\"name\":\"silent\"}],\"interstitial\":{\"placements\":[{\"slot\":\"default\","
                + "\"minCacheCount\":1,\"adunitGroup\":{\"g\":{\"adLoadTimeOutSec\":5,\"adunits\":["
                + "{\"id\":\"silent-load\",\"partner\":\"silent\",\"ecpm\":9},{\"id\":\"silent-open\",\"partner\":\"silent\",\"ecpm\":1}]}}}]}}");
        SdkStart.initZenApp(false);
        ZenApp.INSTANCE.initOnMainActivityCreated(Robolectric.buildActivity(Activity.class).setup().get());
        SilentPartner partner = new SilentPartner();
        AdManager.getInstance().getPartnerManager().registerPartnerInstance(partner);
        AdPartner config = new AdPartner();
        config.name = "silent";
        partner.init(ZenApp.INSTANCE.getApplication(), config, null);
        AdsTest.RecordingListener listener = new AdsTest.RecordingListener();
        AdManager.getInstance().addInterstitialListener(listener);
        AdManager.getInstance().setAdTypeEnabled("interstitial", true);
        // Waits until silent-open is cached and silent-load is still hanging on its load.
        Wait.until(() -> AdManager.getInstance().hasInterstitial("default") && instance("silent-load").isLoading());

        // 6000 ms passes the 5-second load timeout, after which silent-load must stop loading.
        Wait.advance(6000);
        Wait.until(() -> !instance("silent-load").isLoading());

        // silent-open is the only loaded instance, so the show lands on it.
        AdManager.getInstance().showInterstitial("default", "p");
        Wait.until(() -> instance("silent-open").isShowing());
        // After this jump the listener must get openFailed with the custom parameter p, and the
        // instance must no longer count as showing.
        Wait.advance(21000);
        Wait.until(() -> listener.events.contains("openFailed default p"));
        assertTrue(!instance("silent-open").isShowing());
    }
}
