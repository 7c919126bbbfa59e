/*
 * A bold 14 sp section header with less padding below than on its other sides, e.g. 12 dp at
 * density 2 is 24 px, and 24 / 3 = 8 px below.
 */
package com.velsavan.core.ui.listview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class SectionItem extends ListItem {
    private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    @Override
    public View getView(Context context) {
        TextView textView = createText(context, title, 14, true);
        int padding = dp(context, 12);
        textView.setPadding(padding, padding, padding, padding / 3);
        return textView;
    }
}
