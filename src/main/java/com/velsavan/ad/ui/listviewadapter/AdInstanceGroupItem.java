/*
 * A section header row for one ad instance group, naming it, marking a bidding group and giving
 * its load timeout.
 */
package com.velsavan.ad.ui.listviewadapter;

import android.content.Context;
import android.view.View;

import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.core.ui.listview.SectionItem;
import com.velsavan.core.ui.listview.ListItem;

public class AdInstanceGroupItem extends ListItem {
    private final AdInstanceGroup group;

    public AdInstanceGroupItem(AdInstanceGroup group) {
        this.group = group;
    }

    @Override
    public View getView(Context context) {
        // The timeout is a float, so the title reads, for example, "Group main (bidding), load
        // timeout 10.0s".
        String title = "Group " + group.getName() + (group.adunitGroup.isBiddingGroup ? " (bidding)" : "")
                + ", load timeout " + group.adunitGroup.adLoadTimeOutSec + "s";
        return new SectionItem(title).getView(context);
    }
}
