/*
 * Builds a new labelled Switch on each getView call, set to the stored state and wired to the
 * stored listener.
 */
package com.velsavan.ad.ui.listviewadapter;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.velsavan.core.ui.listview.ListItem;

/**
 * A switch row; without a title it is the banner's.
 */
public class BannerSwitchItem extends ListItem {
    private final String title;
    private final boolean checked;
    private final CompoundButton.OnCheckedChangeListener listener;

    public BannerSwitchItem(boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        // Without a title, the row is labelled "Banner".
        this("Banner", checked, listener);
    }

    public BannerSwitchItem(String title, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        this.title = title;
        this.checked = checked;
        this.listener = listener;
    }

    @Override
    public View getView(Context context) {
        Switch view = new Switch(context);
        view.setText(title);
        // 12 dp converted to pixels, for example 36 px at density 3.0.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        // The state is set before the listener is attached, so the initial state does not fire it;
        // checked never changes after construction, so every rebuilt view starts from it.
        view.setChecked(checked);
        view.setOnCheckedChangeListener(listener);
        return view;
    }
}
