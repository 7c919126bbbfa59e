/*
 * A debug row with a title and a value. The Value style builds a RowLayout with no second line and
 * puts the value's text at its end; SubTitle passes the value to RowLayout's constructor instead.
 */
package com.velsavan.core.ui.listview;

import android.content.Context;
import android.view.View;

/**
 * A title and its value: on the right, or under the title with the SubTitle style.
 */
public class BasicInfoItem extends ListItem {
    public enum BasicInfoStyle {
        Value,
        SubTitle
    }

    private final String title;
    private final String value;
    private final BasicInfoStyle style;

    /**
     * Defaults to the Value style.
     */
    public BasicInfoItem(String title, String value) {
        this(title, value, BasicInfoStyle.Value);
    }

    public BasicInfoItem(String title, String value, BasicInfoStyle style) {
        this.title = title;
        this.value = value;
        this.style = style;
    }

    @Override
    public View getView(Context context) {
        if (style == BasicInfoStyle.SubTitle) {
            return new RowLayout(context, title, value);
        }
        RowLayout row = new RowLayout(context, title, null);
        row.setEnd(createText(context, value, 14, false));
        return row;
    }
}
