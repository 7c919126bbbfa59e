/*
 * Base type of the debug list rows: each subclass builds a new view in getView. The static helpers
 * turn property lists into rows and make the text views and pixel sizes the rows share.
 */
package com.velsavan.core.ui.listview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.velsavan.core.ui.ZenListProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the SDK's debug lists; each kind of row builds its own view.
 */
public abstract class ListItem {
    public abstract View getView(Context context);

    /**
     * Called when the row itself (not a button in it) is tapped.
     */
    public void onItemClick(Context context, View view) {
    }

    public static List<ListItem> createItemsFromProperties(List<ZenListProperty> properties, Activity activity) {
        List<ListItem> items = new ArrayList<>();
        for (ZenListProperty property : properties) {
            // A property with an action becomes a button row with its value as subtitle; any other
            // becomes a BasicInfoItem of title and value.
            if (property.action != null) {
                items.add(new ButtonItem(property.title, property.value, property.buttonText, property.action, activity));
            } else {
                items.add(new BasicInfoItem(property.title, property.value));
            }
        }
        return items;
    }

    static TextView createText(Context context, String text, float sizeSp, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return textView;
    }

    static int dp(Context context, int dp) {
        // Converts dp to pixels for the screen's density and cuts off the fraction, e.g. 12 dp at
        // density 2.625 gives 31.5 and so 31 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
