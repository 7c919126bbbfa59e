package com.velsavan.crosspromote.web;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.network.ZenHTTP;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches web pages ahead of time and keeps them, so a page shows at once, without the network,
 * when it is attached to a view.
 */
public class WebLoader {
    private static final String TAG = "tortanix";

    private final Set<String> requested = ConcurrentHashMap.newKeySet();
    private final Map<String, String> pages = new ConcurrentHashMap<>();

    public WebLoader(Context context) {
    }

    /**
     * True once the page is being fetched or has been.
     */
    public boolean isCached(String url) {
        return requested.contains(url);
    }

    public boolean isLoaded(String url) {
        return pages.containsKey(url);
    }

    /**
     * Fetches the page on the SDK's executor; a failed fetch can be started again.
     */
    public void load(String url) {
        if (!requested.add(url)) {
            return;
        }
        ZenApp.INSTANCE.getExecutorService().submit(() -> {
            String page = ZenHTTP.INSTANCE.getJsonFromUrlSync(url);
            if (page == null || page.isEmpty()) {
                LogTool.w(TAG, "WebLoader, failed to load %s", url);
                requested.remove(url);
                return;
            }
            pages.put(url, page);
            LogTool.d(TAG, "WebLoader, loaded %s (%d chars)", url, page.length());
        });
    }

    public void attach(String url, ViewGroup container) {
        WebView webView = new WebView(container.getContext());
        webView.setWebViewClient(new WebViewClient());
        webView.loadDataWithBaseURL(url, pages.get(url), "text/html", "utf-8", null);
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void detach(ViewGroup container) {
        container.removeAllViews();
    }
}
