package com.velsavan.tracking.manager.userltv;

import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One point of yesterday's LTV distribution: the revenue that the top percent of users reached.
 */
public class TKUserLTVRecord {
    public int percent;
    public float revenue_threshold;

    public List<ListItem> getDebugProperties() {
        List<ListItem> list = new ArrayList<>();
        list.add(new BasicInfoItem("percent", String.valueOf(percent)));
        list.add(new BasicInfoItem("revenue_threshold", String.valueOf(revenue_threshold)));
        return list;
    }
}
