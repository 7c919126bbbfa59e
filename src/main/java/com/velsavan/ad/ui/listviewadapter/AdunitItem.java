/*
 * Renders one configured ad unit as a row titled by its id.
 */
package com.velsavan.ad.ui.listviewadapter;

import android.content.Context;
import android.view.View;

import com.velsavan.ad.model.po.Adunit;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;

public class AdunitItem extends ListItem {
    private final Adunit adunit;

    public AdunitItem(Adunit adunit) {
        this.adunit = adunit;
    }

    @Override
    public View getView(Context context) {
        // Example detail: "zendebug, ecpm 1.5, bidding, auto reward after 5s"; the auto-reward
        // part appears only for a positive number of seconds.
        String detail = adunit.partner + ", ecpm " + adunit.ecpm + (adunit.isBidding ? ", bidding" : "")
                + (adunit.autoRewardAfterSeconds > 0 ? ", auto reward after " + adunit.autoRewardAfterSeconds + "s" : "");
        return new BasicInfoItem(adunit.id, detail, BasicInfoItem.BasicInfoStyle.SubTitle).getView(context);
    }
}
