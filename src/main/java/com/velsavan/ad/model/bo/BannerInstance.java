package com.velsavan.ad.model.bo;

import android.view.View;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.po.Adunit;

/**
 * A banner: a view that the banner manager puts on the screen once it has loaded.
 */
public abstract class BannerInstance extends AdInstance {
    public BannerInstance(Adunit adunit, AdInstanceListener adInstanceListener) {
        super(adunit, adInstanceListener);
    }

    public abstract View getBanner();

    /**
     * The banner view's height in pixels.
     */
    public abstract float getBannerHeight();

    /**
     * The height (dp) to lay the banner out with, by the configured height mode.
     */
    public int getAdSizeBannerHeight() {
        return AdManager.getInstance().getBannerManager().getBannerHeightDpByMode();
    }

    @Override
    public String getAdType() {
        return "banner";
    }

    @Override
    public boolean isReady() {
        return isLoaded;
    }

    /**
     * The manager shows a banner by putting its view on the screen; nothing more to do here.
     */
    @Override
    public boolean showImpl() {
        return getBanner() != null;
    }

    @Override
    public void releaseAd() {
    }

    @Override
    public void checkAndCacheImpl() {
        if (AdManager.getInstance().getBannerManager() != null)
            AdManager.getInstance().getBannerManager().addToCacheQueue(this);
    }
}
