/*
 * Runtime debug screen for one placement. It shows action rows above the placement's cached ad
 * instances and shows a toast when an ad of this type closes. onViewCreated registers the fragment
 * as an AdListener for the adType argument and looks up the placement by type and the "adSlot"
 * argument. It then fills items, attaches the adapter and finally subscribes to the placement.
 * Instance added and removed callbacks rebuild the rows on the UI thread. onDestroyView removes
 * both listeners.
 */
package com.velsavan.ad.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.ad.ui.listviewadapter.AdInstanceItem;
import com.velsavan.ad.ui.listviewadapter.BannerSwitchItem;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;

import java.util.ArrayList;
import java.util.List;


public class ZenAdRuntimePlacementFragment extends Fragment implements AdListener, Placement.Listener {
    public final String logTag = "tortanix RuntimePlacementActivity";
    public ListView listView;
    public ZenListViewAdapter adapter;
    public List<ListItem> items;

    public String adType;
    public String adSlot;
    public Placement placement;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStates) {
        View view = inflater.inflate(R.layout.fragment_zen_ad_runtime_placement, null);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (placement != null) {
            placement.removeListener(this);
        }
        // Removal runs even when no placement was found, because the ad listener is registered
        // before the lookup.
        AdManager.getInstance().removeAdListener(adType, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceStates) {
        super.onViewCreated(view, savedInstanceStates);
        adType = getArguments().getString("adType");
        adSlot = getArguments().getString("adSlot");

        // Any exception during registration or lookup is printed and leaves placement null, which
        // the check below turns into a logged error.
        try {
            AdManager.getInstance().addAdListener(adType, this);

            // An adType that matches no case leaves placement null. Banners use the single banner
            // placement regardless of adSlot.
            switch (adType) {
                case "appOpen":
                    placement = AdManager.getInstance().getAppOpenManager().getPlacement(adSlot);
                    break;
                case "interstitial":
                    placement = AdManager.getInstance().getInterstitialManager().getPlacement(adSlot);
                    break;
                case "rewardedVideo":
                    placement = AdManager.getInstance().getRewardedVideoManager().getPlacement(adSlot);
                    break;
                case "banner":
                    placement = AdManager.getInstance().getBannerManager().getPlacement();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null == placement) {
            LogTool.e(logTag, "no valid placement is found by type:" + adType + " slot:" + adSlot);
            return;
        }

        items = new ArrayList<>();
        rebuildItems();
        listView = view.findViewById(R.id.placement_content_list);
        adapter = new ZenListViewAdapter(items, getContext());
        listView.setAdapter(adapter);

        // Subscribes last, so listView and adapter are already set when the placement callbacks
        // use them.
        placement.addListener(this);
    }

    /**
     * Clears and refills the same items list given to the adapter. An exception part-way is
     * printed, leaving the rows built so far.
     */
    public void rebuildItems() {
        try {
            items.clear();
            if (placement.getAdType().equals("banner")) {
                // The switch starts from the current shown state, and toggling it shows or hides
                // the banner.
                items.add(new BannerSwitchItem(AdManager.getInstance().isBannerShown(),
                    (buttonView, isShown) -> { setBannerShown(buttonView, isShown); }));
            } else {
                items.add(new ButtonItem("Show", view -> { showAd(view); }));

                // appending "Debug Ad" row if app is on sandbox mode, and zendebug partner is ready
                if (!AdManager.isProduction()) {
                    AdPartnerManager partnerManager = AdManager.getInstance().getPartnerManager();
                    // Requires both a non-null partner manager and a "zendebug" partner that
                    // reports itself ready.
                    if (partnerManager != null && partnerManager.isPartnerIsReadyToUse("zendebug")) {
                        items.add(new ButtonItem("Prepare Debug Ad", "Load Ad", view -> { pushDebugAd(view); }));
                    }
                }
            }

            items.add(new SectionItem("cached instances:"));
            // adInstance items
            for (AdInstance adInstance : placement.getAdInstanceArray()) {
                items.add(new AdInstanceItem(adInstance));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshOnAdded() {
        rebuildItems();
        // Setting the adapter again makes the list view draw the refilled rows.
        listView.setAdapter(adapter);
    }

    private void refreshOnRemoved() {
        rebuildItems();
        listView.setAdapter(adapter);
    }

    private void setBannerShown(CompoundButton buttonView, boolean isShow) {
        if (isShow) {
            // Shows the banner with the activity that hosts this fragment.
            AdManager.getInstance().showBanner(0, getActivity());
        } else {
            AdManager.getInstance().hideBanner();
        }
    }

    private void pushDebugAd(View view) {
        placement.pushDebugInstance();
    }

    private void showAd(View view) {
        // Banner placements get a switch instead of a Show button, so they match no case here.
        switch (placement.getAdType()) {
            case "appOpen":
                AdManager.getInstance().showAppOpen(placement.getSlot(), null, getActivity());
                break;
            case "interstitial":
                AdManager.getInstance().showInterstitial(placement.getSlot(), null, getActivity());
                break;
            case "rewardedVideo":
                AdManager.getInstance().showRewardedVideo(placement.getSlot(), null, getActivity());
                break;
            default:
                break;
        }
    }

    private void showAdClosedToast(boolean isRewarded, String slot, String customParams) {
        // Checks the activity known to AdManager, not this fragment's own activity.
        if (AdManager.getInstance().getActivity() == null) {
            com.velsavan.core.LogTool.i("tortanix", "no activity exist, skip showing the message");
            return;
        }
        // For example, a rewarded close on slot "s1" with null params reads "AdClosed, Rewarded:
        // Yes, Slot: s1, Param: null".
        Toast.makeText(getActivity(), String.format("AdClosed, Rewarded: %s, Slot: %s, Param: %s", isRewarded ? "Yes" : "No", slot, customParams), Toast.LENGTH_LONG).show();
    }

    /**
     * Open events need no handling on this screen.
     */
    @Override
    public void onAdOpenFailed(String slot, String customParams) {
    }

    @Override
    public void onAdOpened(String slot, String customParams) {
    }

    @Override
    public void onAdClosed(String slot, String customParams, boolean isRewarded) {
        // The toast is posted to the UI thread.
        getActivity().runOnUiThread(() -> showAdClosedToast(isRewarded, slot, customParams));
    }

    @Override
    public void onAdInstanceAdded(Placement placement, AdInstance adInstance) {
        // Rebuilding changes views, so it runs on the UI thread.
        getActivity().runOnUiThread(() -> refreshOnAdded());
    }

    @Override
    public void onAdInstanceRemoved(Placement placement) {
        getActivity().runOnUiThread(() -> refreshOnRemoved());
    }

}
