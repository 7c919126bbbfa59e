/*
 * A list row with a title, the key under it when given, and a check box at the end. The item keeps
 * the box's last state, so a view built again later shows it.
 */
package com.velsavan.core.ui.listview;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.velsavan.core.LogTool;
import com.velsavan.core.ui.ZenCallable;

/**
 * A title with a check box whose changes go to the listener; a read-only one only shows the state.
 */
public class CheckBoxItem extends ListItem {
    private final String title;
    private final String key;
    private boolean checked;
    private final ZenCallable<View, Boolean> listener;
    private boolean readOnly = false;

    public CheckBoxItem(String title, boolean checked, ZenCallable<View, Boolean> listener) {
        this(title, null, checked, listener);
    }

    /**
     * key names the setting the box stands for; it is shown under the title.
     */
    public CheckBoxItem(String title, String key, boolean checked, ZenCallable<View, Boolean> listener) {
        this.title = title;
        this.key = key;
        this.checked = checked;
        this.listener = listener;
    }

    /**
     * Returns this item so the call can be chained after the constructor; it takes effect on the
     * next getView.
     */
    public CheckBoxItem setIsReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    @Override
    public View getView(Context context) {
        RowLayout row = new RowLayout(context, title, key);
        CheckBox checkBox = new CheckBox(context);
        // Set before the change listener is attached, so putting in the initial state does not
        // call the listener.
        checkBox.setChecked(checked);
        checkBox.setEnabled(!readOnly);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Stored even when there is no listener or the listener throws, so the state survives
            // a rebuilt view.
            checked = isChecked;
            if (listener == null) {
                return;
            }
            try {
                listener.call(buttonView, isChecked);
            } catch (Exception e) {
                LogTool.e("tortanix", "check box %s failed: %s", title, e.getMessage());
            }
        });
        row.setEnd(checkBox);
        return row;
    }
}
