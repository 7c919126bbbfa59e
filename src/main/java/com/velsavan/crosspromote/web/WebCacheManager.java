/*
 * Process-wide singleton over a WebLoader that preloads pages by URL and attaches them to view
 * containers. preload starts a load only for URLs not yet cached, show attaches only when the URL
 * is both cached and loaded, and release detaches whatever was put in a container.
 */
package com.velsavan.crosspromote.web;

import android.content.Context;
import android.view.ViewGroup;

public class WebCacheManager {

    public static WebCacheManager instance;
    public static final Object lock = new Object();

    public WebLoader loader;

    public WebCacheManager(Context context) {
        this.loader = new WebLoader(context);
    }

    public static WebCacheManager getInstance(Context context) {
        // Only the first call builds the instance, and later calls ignore their context.
        if (instance == null) {
            synchronized (lock) {
                instance = new WebCacheManager(context);
            }
        }
        return instance;
    }

    public boolean isReady(String url) {
        return loader.isCached(url) && loader.isLoaded(url);
    }

    public void preload(String url) {
        if (loader.isCached(url)) {
            return;
        }

        loader.load(url);
    }

    public boolean show(String url, final ViewGroup container) {
        if (!isReady(url)) {
            return false;
        }

        loader.attach(url, container);
        return true;
    }

    public boolean release(final ViewGroup container) {
        loader.detach(container);

        return true;
    }
}
