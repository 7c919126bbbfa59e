/*
 * Event object that carries the resumed activity, fixed when the object is built.
 */
package com.velsavan.ad.message;

import android.app.Activity;

public class ActivityResumedMessage {
    private final Activity activity;

    public ActivityResumedMessage(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
