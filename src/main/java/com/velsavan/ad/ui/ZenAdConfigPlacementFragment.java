/*
 * Shows one placement's ad instance groups and their ad units as a list that rebuilds itself every
 * second. onViewCreated reads the "slot" and "adType" arguments and fetches the placement from the
 * matching AdManager sub-manager. refreshItems then builds the rows, installs a new adapter and
 * posts itself again on refreshHandler after 1000 ms. The loop continues until onDestroyView
 * clears the handler.
 */
package com.velsavan.ad.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.ui.listviewadapter.AdInstanceGroupItem;
import com.velsavan.ad.ui.listviewadapter.AdunitItem;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;

import java.util.ArrayList;
import java.util.List;

public class ZenAdConfigPlacementFragment extends Fragment implements Placement.Listener {
    public final String logTag = "tortanixZenAdPlacementActivity ->";
    public Placement placement;
    public ListView listView;
    public ZenListViewAdapter adapter;
    public List<ListItem> items;
    // Runs the once-a-second rebuild while the view exists.
    private final Handler refreshHandler = new Handler();

    public ZenAdConfigPlacementFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStates) {
        View view = inflater.inflate(R.layout.fragment_zen_ad_config_placement, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceStates) {
        super.onViewCreated(view, savedInstanceStates);
        String slot = getArguments().getString("slot");
        String adType = getArguments().getString("adType");
        // An adType outside these four leaves placement null, so the method logs an error and
        // shows no list.
        if (adType.equals("appOpen")) {
            placement = AdManager.getInstance().getAppOpenManager().getPlacement(slot);
        } else if (adType.equals("rewardedVideo")) {
            placement = AdManager.getInstance().getRewardedVideoManager().getPlacement(slot);
        } else if (adType.equals("interstitial")) {
            placement = AdManager.getInstance().getInterstitialManager().getPlacement(slot);
        } else if (adType.equals("banner")) {
            // Banners have a single placement, so the slot argument is ignored here.
            placement = AdManager.getInstance().getBannerManager().getPlacement();
        }
        if (null == placement) {
            LogTool.e(logTag, "onCreate failed, could not get valid placement instance from intent.");
            return;
        }
        refreshItems(view);
    }

    /**
     * Adds a header row for each group, followed by one row per ad unit. A group with a null
     * adunitGroup or null adunits adds only its header. For example, a group with 3 units followed
     * by a group with no adunitGroup gives 5 rows.
     */
    public List<ListItem> buildItems() {
        List<ListItem> result = new ArrayList<>();

        // Loops over a copy of the groups, not over the placement's own list.
        List<AdInstanceGroup> groups = new ArrayList<>(placement.getAdInstanceGroups());
        for (AdInstanceGroup group : groups) {
            result.add(new AdInstanceGroupItem(group));
            if (null == group.adunitGroup) {
                continue;
            }
            List<Adunit> adunitList = group.adunitGroup.adunits;
            if (null == adunitList) {
                continue;
            }
            for (Adunit adunit : adunitList) {
                result.add(new AdunitItem(adunit));
            }
        }

        return result;
    }

    @Override
    public void onAdInstanceAdded(Placement placement, AdInstance adInstance) {
        // Tells the current adapter that its rows changed so the list redraws.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAdInstanceRemoved(Placement placement) {

    }

    public void refreshItems(View view) {
        items = buildItems();
        // The list is empty only when the placement has no groups, because every group adds at
        // least its header row. The placeholder row labelled with the slot keeps the screen from
        // being blank.
        if (items.isEmpty()) {
            items.add(new BasicInfoItem(placement.getSlot(), "Slot is empty."));
        }
        listView = view.findViewById(R.id.placement_content_list);
        // A new adapter is built on every tick, so the list is bound again once per second with
        // fresh rows.
        adapter = new ZenListViewAdapter(items, getContext());
        listView.setAdapter(adapter);

        // rebuild the list again after one second
        refreshHandler.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                // Each run posts the next one, which keeps the one-second cycle going.
                refreshItems(view);
                }
            }, 1000);
    }

    @Override
    public void onDestroyView() {
        // A null token removes every pending callback and message on this handler, which stops the
        // refresh cycle before the view goes away.
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
