/*
 * A list row drawn as a light gray line that is two pixels high and spans the list's full width.
 */
package com.velsavan.ad.ui.listviewadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;

import com.velsavan.core.ui.listview.ListItem;

public class SeparatorItem extends ListItem {
    @Override
    public View getView(Context context) {
        View line = new View(context);
        line.setBackgroundColor(Color.LTGRAY);
        // The height is raw pixels, not dp.
        line.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 2));
        return line;
    }
}
