package com.velsavan.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

public class UIHelper {
    /**
     * The activity a view lives in, through any context wrappers; null when there is none.
     */
    public static Activity getActivityByView(View view) {
        return getActivityByContext(view.getContext());
    }

    public static Activity getActivityByContext(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
