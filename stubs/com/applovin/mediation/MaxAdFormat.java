// Stand-in for AppLovin's MAX mediation SDK, which can't be had here: the ad formats. The adaptive
// size of a banner is in dp: the screen's width, and a height of 15% of it, between 50 and 90 dp.
package com.applovin.mediation;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Size;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("Banner", false);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("Interstitial", true);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("Rewarded", true);
    public static final MaxAdFormat APP_OPEN = new MaxAdFormat("App Open", true);

    private final String displayName;
    private final boolean fullscreen;

    private MaxAdFormat(String displayName, boolean fullscreen) {
        this.displayName = displayName;
        this.fullscreen = fullscreen;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Width and height in dp for the activity's screen (the whole screen for a full-screen format). */
    public Size getAdaptiveSize(Activity activity) {
        Resources resources = activity != null ? activity.getResources() : Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int widthDp = Math.round(metrics.widthPixels / metrics.density);
        if (fullscreen) {
            return new Size(widthDp, Math.round(metrics.heightPixels / metrics.density));
        }
        int heightDp = Math.max(50, Math.min(90, Math.round(widthDp * 0.15f)));
        return new Size(widthDp, heightDp);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
