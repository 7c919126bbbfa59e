/*
 * Renders one ad instance as a row titled "partner : unit id" over its eCPM and state.
 */
package com.velsavan.ad.ui.listviewadapter;

import android.content.Context;
import android.view.View;

import com.velsavan.ad.common.FormatTool;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;

/**
 * A cached ad instance: its ad unit, eCPM and state.
 */
public class AdInstanceItem extends ListItem {
    private final AdInstance adInstance;

    public AdInstanceItem(AdInstance adInstance) {
        this.adInstance = adInstance;
    }

    @Override
    public View getView(Context context) {
        // Checked in order, so an instance that is both showing and ready reads "showing"; one
        // that is none of the three reads "not loaded".
        String state = adInstance.isShowing() ? "showing" : adInstance.isReady() ? "ready" : adInstance.isLoading() ? "loading" : "not loaded";
        // The network name is added only when the instance has mediation info, for example "ecpm
        // 1.25, ready, network X".
        String detail = "ecpm " + FormatTool.twoPointFormat.format(adInstance.getEcpm()) + ", " + state
                + (adInstance.getMediationInfo() != null ? ", network " + adInstance.getMediationInfo().getNetworkName() : "");
        return new BasicInfoItem(adInstance.adunit.partner + " : " + adInstance.adunit.id, detail, BasicInfoItem.BasicInfoStyle.SubTitle).getView(context);
    }
}
