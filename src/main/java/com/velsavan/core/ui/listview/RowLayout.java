/*
 * A horizontal row whose text column takes the width left over and whose end view, added by
 * setEnd, keeps its own width.
 */
package com.velsavan.core.ui.listview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row: a title (with a subtitle under it) on the left and an optional view on the right.
 */
class RowLayout extends LinearLayout {
    final TextView titleView;
    final TextView subtitleView;

    RowLayout(Context context, String title, String subtitle) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = ListItem.dp(context, 12);
        // Vertical padding is half the side padding, e.g. 24 px at the sides gives 12 px at top
        // and bottom.
        setPadding(padding, padding / 2, padding, padding / 2);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = ListItem.createText(context, title, 16, false);
        texts.addView(titleView);
        subtitleView = ListItem.createText(context, subtitle, 13, false);
        // Hidden rather than removed when there is no subtitle, so it takes no room.
        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty() ? GONE : VISIBLE);
        texts.addView(subtitleView);
        // Width 0 with weight 1 gives the text column all the space the end view does not take.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    void setEnd(View view) {
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
