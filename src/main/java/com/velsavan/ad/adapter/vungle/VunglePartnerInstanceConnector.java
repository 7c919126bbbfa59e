/*
 * Connects every Vungle ad instance to the static Vungle SDK through one shared connector. cache
 * starts an asynchronous load by placement id, isReady asks the SDK whether that placement can
 * play, and show starts playback. SDK callbacks carry only the placement id, and they are passed
 * to the inherited onAd... handlers under that id. show does not check readiness itself.
 */
package com.velsavan.ad.adapter.vungle;

import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.partner.PartnerInstanceConnector;

public class VunglePartnerInstanceConnector extends PartnerInstanceConnector {
    /**
     * Created on the first getInstance call and never reset. In cache, isReady and show, the
     * parameter named instance hides this field.
     */
    private static VunglePartnerInstanceConnector instance = null;

    private VunglePartnerInstanceConnector(){}

    public static VunglePartnerInstanceConnector getInstance(){
        if(instance == null){
            instance = new VunglePartnerInstanceConnector();
        }
        return instance;
    }

    @Override
    public boolean cache(AdInstance instance) {
        // The base class decides first whether this instance may be cached; if it refuses, no SDK
        // load is started.
        if(!super.cache(instance)){
            return false;
        }
        try {
            // The ad unit id is used as the Vungle placement id. Load results come back
            // asynchronously, keyed by that id rather than by the instance.
            Vungle.loadAd(instance.adunit.id, new LoadAdCallback() {
                @Override
                public void onAdLoad(String id) {
                    onAdLoadSucceed(id);
                }

                @Override
                public void onError(String id, VungleException exception) {
                    onAdLoadFailed(id, exception.getLocalizedMessage());
                }
            });
        } catch (Exception e) {
            // Any exception while starting the load is returned as false and not logged. True only
            // means the load request was accepted.
            return false;
        }
        return true;
    }

    @Override
    public boolean isReady(AdInstance instance) {
        if(instance == null){
            return false;
        }

        // Any exception from the SDK is swallowed and read as not ready, and a null instance gives
        // false before the SDK is asked.
        try {
            return Vungle.canPlayAd(instance.adunit.id);
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public boolean show(AdInstance instance) {
        if(instance == null){
            return false;
        }

        try {
            // A true return only means playback was requested. Opening, closing, clicks, rewards
            // and errors arrive later through these callbacks.
            Vungle.playAd(instance.adunit.id, null, new PlayAdCallback() {
                @Override
                public void creativeId(String creativeId) {
                    LogTool.d("tortanix", "creativeId: %s", creativeId);
                }

                @Override
                public void onAdStart(String id) {
                    onAdOpened(id);
                }

                @Override
                public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
                    // The three-argument onAdEnd is only logged; only the one-argument overload
                    // reports the close.
                    LogTool.d("tortanix", "Deprecated onAdEnd: %s %s %s", id,
                            String.valueOf(completed), String.valueOf(isCTAClicked));
                }

                @Override
                public void onAdEnd(String id) {
                    LogTool.d("tortanix", "Play vungle ad end with id : " + id);
                    onAdClosed(id);
                }

                @Override
                public void onAdClick(String id) {
                    LogTool.d("tortanix", "Play vungle onAdClick with id : "+id);
                    onAdClicked(id);
                }

                @Override
                public void onAdRewarded(String id) {
                    // The outer qualifier is needed because this callback has the same name and
                    // signature. An unqualified call would recurse into itself.
                    VunglePartnerInstanceConnector.this.onAdRewarded(id);
                }

                @Override
                public void onAdLeftApplication(String id) {
                }

                @Override
                public void onError(String id, VungleException exception) {
                    LogTool.e("tortanix", "Play vungle ad error with id: "+id + " , "+exception.getLocalizedMessage());
                    // A playback error is reported as an open failure, carrying the SDK's message.
                    onAdOpenFailed(id, exception.getLocalizedMessage());
                }

                @Override
                public void onAdViewed(String id) {
                }
            });
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
