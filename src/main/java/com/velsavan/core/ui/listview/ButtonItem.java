/*
 * A list row with a button whose click runs the given listener. All constructors end in the one
 * private constructor, and getView builds fresh views from the stored fields on each call.
 */
package com.velsavan.core.ui.listview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.velsavan.core.LogTool;
import com.velsavan.core.ui.ZenCallable;

/**
 * A title with a button. Without button text the whole row is the button.
 */
public class ButtonItem extends ListItem {
    private final String title;
    private final String subtitle;
    private final String buttonText;
    private final View.OnClickListener listener;

    public ButtonItem(String title, View.OnClickListener listener) {
        this(title, null, null, listener);
    }

    public ButtonItem(String title, String buttonText, View.OnClickListener listener) {
        this(title, null, buttonText, listener);
    }

    /**
     * Wraps the action in a listener that passes it the tapped view and the activity given here.
     * Any exception the action throws is caught and logged with the title, so it does not leave
     * the click handler.
     */
    public ButtonItem(String title, String subtitle, String buttonText, ZenCallable<View, Activity> action, Activity activity) {
        this(title, subtitle, buttonText, view -> {
            try {
                action.call(view, activity);
            } catch (Exception e) {
                LogTool.e("tortanix", "debug action %s failed: %s", title, e.getMessage());
            }
        });
    }

    private ButtonItem(String title, String subtitle, String buttonText, View.OnClickListener listener) {
        this.title = title;
        this.subtitle = subtitle;
        this.buttonText = buttonText;
        this.listener = listener;
    }

    @Override
    public View getView(Context context) {
        // The subtitle is not shown in this case, since only the title becomes the button's text.
        if (buttonText == null) {
            Button button = new Button(context);
            button.setText(title);
            button.setOnClickListener(listener);
            return button;
        }
        RowLayout row = new RowLayout(context, title, subtitle);
        Button button = new Button(context);
        button.setText(buttonText);
        button.setOnClickListener(listener);
        row.setEnd(button);
        return row;
    }
}
