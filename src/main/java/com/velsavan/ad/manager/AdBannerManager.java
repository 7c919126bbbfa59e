/*
 * Puts the "default" slot's banner view on an activity and takes it off again. showBanner records
 * that a banner is wanted, with its position and activity, and tries to attach one. Attaching is
 * retried after each cache() call and, through the ad worker handler, whenever a placement reports
 * an added instance, so a banner that loads later still appears without another call. Attaching
 * adds the view to the activity's content on the UI thread, calls show on the instance and reports
 * the height to AdBannerListeners. hideBanner removes the view and reports 0. The attached field
 * holds the one banner on screen.
 */
package com.velsavan.ad.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velsavan.ad.AdBannerListener;
import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.banner.BannerHeightMode;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.BannerInstance;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.ad.model.po.AdPlacement;
import com.velsavan.ad.partner.PartnerInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * The banners of the ad config's "banner2" placements. While the game wants a banner shown, the
 * best loaded one of the "default" slot sits at the bottom (pos 0) or the top (pos 1) of its
 * activity, and the banner listeners learn its height.
 */
public class AdBannerManager extends AdPlacementManager implements Placement.Listener {
    private static final String TAG = "tortanix";
    private static final String SLOT = "default";
    /**
     * This width is used when the config does not ask for full width, and it is converted to
     * pixels by screen density.
     */
    private static final int FIXED_WIDTH_DP = 320;

    private boolean shown = false;
    private int position = 0;
    private Activity bannerActivity;
    private BannerInstance attached;

    public AdBannerManager(SharedPreferences localSettings) {
        super(localSettings);
    }

    @Override
    public String getAdType() {
        return "banner";
    }

    @Override
    protected List<AdPlacement> getAdPlacements(AdConfigManager adConfigManager) {
        return new ArrayList<>(adConfigManager.getBanner2Map().values());
    }

    @Override
    public boolean init(AdConfigManager adConfigManager, long delayMs) {
        // Read before super.init, so this manager registers as a placement listener only on the
        // init that first succeeds, not again on later ones.
        boolean wasInitialized = initialized;
        boolean result = super.init(adConfigManager, delayMs);
        if (result && !wasInitialized) {
            for (Placement placement : placements.values()) {
                placement.addListener(this);
            }
        }
        return result;
    }

    /**
     * The placement whose banners are shown.
     */
    public Placement getPlacement() {
        return getPlacement(SLOT);
    }

    public BannerHeightMode getBannerHeightMode() {
        return AdConfigManager.getInstance().getBannerHeightMode();
    }

    /**
     * The banner height (dp) of the height mode; adaptive asks the mediation partner.
     */
    public int getBannerHeightDpByMode() {
        // Standard mode gives 50 dp. Adaptive mode takes the partner's height when the partner
        // supports adaptive banners and reports more than 0, and gives 50 otherwise. Any other
        // mode gives 42. E.g. adaptive with a partner reporting 60.7 gives 60 after the int cast.
        switch (getBannerHeightMode()) {
            case BannerStandardMode:
                return 50;
            case BannerAdaptiveMode:
                PartnerInstance partner = AdManager.getInstance().getPartnerManager().getMediationPartner();
                if (partner != null && partner.isSupportAdaptiveBanner() && partner.getAdaptiveBannerHeight() > 0) {
                    return (int) partner.getAdaptiveBannerHeight();
                }
                return 50;
            default:
                return 42;
        }
    }

    private float toPixels(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                AdManager.getInstance().getContext().getResources().getDisplayMetrics());
    }

    /**
     * The shown banner's height in dp; 0 while none is on the screen.
     */
    public float getBannerHeight() {
        // The height comes from the mode, not from the measured view.
        return attached == null ? 0 : getBannerHeightDpByMode();
    }

    public float getBannerHeightInPixels() {
        return toPixels(getBannerHeight());
    }

    /**
     * Unlike getBannerHeightInPixels, this is non-zero even when no banner is attached.
     */
    public float getPredefinedBannerHeightInPixels() {
        return toPixels(getBannerHeightDpByMode());
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * isShown is whether the game wants a banner; this is true only once one is attached, so shown
     * can be true while nothing is on screen yet.
     */
    @Override
    public boolean isShowing() {
        return attached != null;
    }

    public void showBanner(int pos, Activity activity) {
        shown = true;
        position = pos;
        // A null activity falls back to the ad manager's current activity. If that is null too,
        // nothing can attach until showBanner is called again with one.
        bannerActivity = activity != null ? activity : AdManager.getInstance().getActivity();
        attachBestBanner();
    }

    public void hideBanner() {
        shown = false;
        // Clearing shown first stops later cache and listener calls from attaching again; detach
        // does nothing when no banner is attached.
        detach();
    }

    @Override
    public void cache() {
        super.cache();
        attachBestBanner();
    }

    private void attachBestBanner() {
        // Returns unless a banner is wanted, none is attached yet and an activity is known. This
        // keeps one banner at a time and makes the repeated calls from cache and the placement
        // listener harmless.
        if (!shown || attached != null || bannerActivity == null) {
            return;
        }
        Placement placement = getPlacement(SLOT);
        AdInstance top = placement == null ? null : placement.getTopAdInstance();
        // Only a top instance that is a BannerInstance and has a view counts; getBanner may create
        // that view here, as ApplovinBannerInstance does.
        if (!(top instanceof BannerInstance) || ((BannerInstance) top).getBanner() == null) {
            return;
        }
        BannerInstance banner = (BannerInstance) top;
        // attached is set before the UI work is posted, so a second call made meanwhile stops at
        // the check above.
        attached = banner;
        Activity activity = bannerActivity;
        int heightDp = getBannerHeightDpByMode();
        // Width and height are worked out on the calling thread, e.g. 320 dp on a 2.0 density
        // screen gives 640 px.
        int width = AdConfigManager.getInstance().isBannerFullWidth() ? FrameLayout.LayoutParams.MATCH_PARENT : (int) toPixels(FIXED_WIDTH_DP);
        activity.runOnUiThread(() -> {
            View view = banner.getBanner();
            // A view can have only one parent, so it is taken out of any earlier container before
            // addContentView.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Position 1 pins the banner top-center; any other value pins it bottom-center.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, (int) toPixels(heightDp),
                    (position == 1 ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);
            activity.addContentView(view, params);
            banner.show(SLOT, "", activity);
            LogTool.d(TAG, "banner %s shown at %s", banner.adunit.id, position == 1 ? "top" : "bottom");
        });
        // Listeners hear the height at once, possibly before the UI thread has added the view.
        notifyHeightChanged(heightDp);
    }

    private void detach() {
        BannerInstance banner = attached;
        if (banner == null) {
            return;
        }
        // Cleared first, so isShowing and getBannerHeight turn false and 0 before the view is
        // removed on the UI thread.
        attached = null;
        View view = banner.getBanner();
        // Removal needs both the view and the activity whose UI thread owns it; the height is
        // reported as 0 either way.
        if (view != null && bannerActivity != null) {
            bannerActivity.runOnUiThread(() -> {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            });
        }
        notifyHeightChanged(0);
    }

    private void notifyHeightChanged(int heightDp) {
        for (AdListener listener : listeners) {
            // Only listeners that are also AdBannerListeners hear height changes; the list comes
            // from the base manager.
            if (listener instanceof AdBannerListener) {
                ((AdBannerListener) listener).onAdHeightChanged(heightDp);
            }
        }
    }

    @Override
    public void onAdInstanceAdded(Placement placement, AdInstance adInstance) {
        // Posted to the ad worker handler, so the attach runs there rather than on the thread that
        // added the instance.
        AdManager.getInstance().getAdWorkerHandler().post(this::attachBestBanner);
    }

    @Override
    public void onAdInstanceRemoved(Placement placement) {
    }
}
