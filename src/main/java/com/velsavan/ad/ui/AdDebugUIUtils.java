/*
 * Builds the rows of the ad debug slot menu. For each of four ad types that has a manager with
 * placements, it adds a section header and then a row per slot. Tapping a row opens the slot's
 * config screen; the row's button opens its runtime screen.
 */
package com.velsavan.ad.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.navigation.Navigation;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.ad.manager.AdPlacementManager;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;

import java.util.ArrayList;
import java.util.List;

public class AdDebugUIUtils {
    /**
     * Also sets the order of the sections in the menu.
     */
    private static final String[] AD_TYPES = {"appOpen", "interstitial", "rewardedVideo", "banner"};

    /**
     * One row per slot of each ad type: tapping the row opens the slot's config, its button the
     * slot at run time.
     */
    public static List<ListItem> buildAdSlotMenuList(boolean onlyEnabledSlots) {
        List<ListItem> items = new ArrayList<>();
        for (String adType : AD_TYPES) {
            AdPlacementManager manager = AdManager.getInstance().getPlacementManagerByType(adType);
            // A type with no manager or with no placements gets no header at all.
            if (manager == null || manager.getPlacements().isEmpty()) {
                continue;
            }
            // A disabled interstitial manager gives the header "interstitial (disabled)", and its
            // slots are still listed below it.
            items.add(new SectionItem(adType + (manager.isEnabled() ? "" : " (disabled)")));
            for (Placement placement : manager.getPlacements()) {
                // With onlyEnabledSlots set, a type whose placements are all disabled still keeps
                // its header, with no rows under it.
                if (onlyEnabledSlots && !placement.isEnabled()) {
                    continue;
                }
                items.add(createSlotItem(adType, placement));
            }
        }
        return items;
    }

    private static ListItem createSlotItem(String adType, Placement placement) {
        String slot = placement.getSlot();
        // The title is a snapshot taken when the row is built: "level_end (2 cached)", or
        // "level_end (0 cached, disabled)".
        String title = slot + " (" + placement.getCachedCount() + " cached" + (placement.isEnabled() ? ")" : ", disabled)");
        return new ButtonItem(title, "Runtime", view -> {
            Bundle args = new Bundle();
            args.putString("adType", adType);
            // The two destinations take the slot under different keys: "adSlot" here and "slot" in
            // onItemClick.
            args.putString("adSlot", slot);
            Navigation.findNavController(view).navigate(R.id.fragment_zen_ad_runtime_placement, args);
        }) {
            @Override
            public void onItemClick(Context context, View view) {
                Bundle args = new Bundle();
                args.putString("adType", adType);
                args.putString("slot", slot);
                Navigation.findNavController(view).navigate(R.id.fragment_zen_ad_config_placement, args);
            }
        };
    }
}
