/*
 * Singleton that prepares and launches a cross-promotion page. init stores the launching activity,
 * rewrites promoUrl onto the configured server base and preloads it through WebCacheManager.
 * showCrossPromoteAd then starts CrossPromoteActivity with promoUrl as its "url" extra, but only
 * once the cache reports the page ready. init must run before cache, isReady or
 * showCrossPromoteAd, since webCache and activity stay null until then.
 */
package com.velsavan.crosspromote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.safedk.android.utils.Logger;
import com.velsavan.core.config.ServerInfo;
import com.velsavan.crosspromote.web.WebCacheManager;

public class CrossPromoteManager {

    public static final String TAG = "tortanix" + CrossPromoteManager.class.getSimpleName();

    public static final CrossPromoteManager INSTANCE = new CrossPromoteManager();

    public Activity activity;

    public String promoUrl = "https://promo.example/sample/index.html";

    public WebCacheManager webCache;

    public static CrossPromoteManager getInstance() {
        return INSTANCE;
    }

    public void cache() {
        webCache.preload(promoUrl);
    }

    /**
     * Keeps the activity to launch from, points promoUrl at the manifest's server base when it is
     * set and starts preloading promoUrl; always returns true.
     */
    public boolean init(Activity activity) {
        this.activity = activity;
        this.webCache = WebCacheManager.getInstance(activity);
        String base = ServerInfo.getServerBase();
        if (null != base) {
            promoUrl = base + Uri.parse(promoUrl).getPath();
        }
        cache();
        return true;
    }

    public boolean isReady() {
        return webCache.isReady(promoUrl);
    }

    public void showCrossPromoteAd()  {
        // Returning early keeps the activity from opening onto an empty container.
        if (!isReady()) {
            ZenLog.warn(TAG, "Cross promote ad is not yet ready!");
            return;
        }

        Intent intent = new Intent(activity, CrossPromoteActivity.class);
        intent.putExtra("url", promoUrl);
        startActivityWithSafeDk(activity, intent);
    }

    // Logs the call through SafeDK and skips a null intent
    public static void startActivityWithSafeDk(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
