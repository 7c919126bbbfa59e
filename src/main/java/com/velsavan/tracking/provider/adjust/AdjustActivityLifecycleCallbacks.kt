/*
 * Only resume and pause are passed on; the other five callbacks are empty. Both check the
 * provider's adjustInitialied flag on each call, and until it is set they only write the
 * provider's needOnResumeOnAdjustInitialized flag.
 */
package com.velsavan.tracking.provider.adjust

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust

/**
 * Tells Adjust when the app's activities resume and pause. A resume before Adjust is created is
 * remembered, and replayed by doInitAdjust.
 */
class AdjustActivityLifecycleCallbacks(private val provider: TKProviderAdjust) : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        if (provider.adjustInitialied) {
            Adjust.onResume()
        } else {
            provider.needOnResumeOnAdjustInitialized = true
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (provider.adjustInitialied) {
            Adjust.onPause()
        } else {
            // A pause before Adjust is ready cancels an earlier pending resume, so only the last
            // event counts: resume then pause leaves nothing to replay.
            provider.needOnResumeOnAdjustInitialized = false
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
