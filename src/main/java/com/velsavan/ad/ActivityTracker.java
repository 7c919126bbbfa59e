/*
 * Tracks which activity is on top for code that needs one without holding it alive: a weak
 * reference is set on every create and resume and cleared when that same activity is destroyed.
 * Each resume is also posted as an ActivityResumedMessage on the default EventBus. It receives
 * these calls only once it is registered as the application's lifecycle callbacks.
 */
package com.velsavan.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.velsavan.ad.message.ActivityResumedMessage;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

/**
 * Knows the app's activity on top, and posts each resume.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private WeakReference<Activity> topActivity = new WeakReference<>(null);

    public Activity getTopActivity() {
        // Null before any activity is created, after the top one is destroyed, or once the garbage
        // collector has freed it.
        return topActivity.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = new WeakReference<>(activity);
        EventBus.getDefault().post(new ActivityResumedMessage(activity));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        topActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The reference is cleared only when the destroyed activity is still the top one, so
        // destroying an older activity leaves a newer one in place.
        if (topActivity.get() == activity) {
            topActivity = new WeakReference<>(null);
        }
    }
}
