package com.velsavan.core.ui;

import android.app.Activity;
import android.view.View;

/**
 * A row of a debug list: a title with a value, or with a button and its action.
 */
public class ZenListProperty {
    public final String title;
    public final String value;
    public final String buttonText;
    public final ZenCallable<View, Activity> action;

    public ZenListProperty(String title, String value) {
        this(title, value, null, null);
    }

    public ZenListProperty(String title, String buttonText, ZenCallable<View, Activity> action) {
        this(title, null, buttonText, action);
    }

    public ZenListProperty(String title, String value, String buttonText, ZenCallable<View, Activity> action) {
        this.title = title;
        this.value = value;
        this.buttonText = buttonText;
        this.action = action;
    }
}
