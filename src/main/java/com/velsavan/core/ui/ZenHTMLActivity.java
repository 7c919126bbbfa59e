/*
 * Shows an HTML page, from the app's assets or from a URL, in a WebView with a Close button, and
 * tells a ZenHTMLListener when the page ends. showHTMLDialog checks its input, marks asset pages
 * as shown in private preferences, parks the listener in a static field and starts the activity.
 * onCreate takes over that listener, and onDestroy calls it once the activity finishes. Each early
 * return in showHTMLDialog calls the listener at once instead.
 */
package com.velsavan.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenHTMLListener;

/**
 * An HTML page with a Close button: a bundled asset or a URL. An asset page is shown in once-only
 * mode: once shown it is not shown again, and its listener is told at once.
 */
public class ZenHTMLActivity extends AppCompatActivity {
    private static final String TAG = "tortanix";
    private static final String PREFS = "zen_html_dialog";
    private static final String EXTRA_URL = "url";
    private static ZenHTMLListener pendingListener;

    private ZenHTMLListener listener;

    public static void showHTMLDialog(Activity activity, Boolean isFile, String html, ZenHTMLListener listener) {
        if (activity == null || html == null || html.isEmpty()) {
            LogTool.e(TAG, "showHTMLDialog failed, invalid activity or html: %s", html);
            notifyClosed(listener);
            return;
        }
        String url = html;
        // A null isFile counts as false, so the string is loaded as a URL.
        if (Boolean.TRUE.equals(isFile)) {
            if (isHTMLDialogShownInOnlyOnceMode(activity, html)) {
                LogTool.i(TAG, "showHTMLDialog skipped, %s was shown before.", html);
                notifyClosed(listener);
                return;
            }
            getPreferences(activity).edit().putBoolean(html, true).apply();
            url = "file:///android_asset/" + html;
        }
        // Only one listener is parked at a time: a second call made before the first activity's
        // onCreate replaces it.
        pendingListener = listener;
        Intent intent = new Intent(activity, ZenHTMLActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.runOnUiThread(() -> activity.startActivity(intent));
    }

    public static boolean isHTMLDialogShownInOnlyOnceMode(Activity activity, String htmlFileName) {
        // A null activity or name answers false rather than throwing.
        return activity != null && htmlFileName != null && getPreferences(activity).getBoolean(htmlFileName, false);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void notifyClosed(ZenHTMLListener listener) {
        if (listener != null) {
            listener.onHTMLDialogClosed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = pendingListener;
        // Clearing the static field hands the listener to this one instance.
        pendingListener = null;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        // A height of 0 with weight 1 lets the WebView fill the space above the button.
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        layout.addView(close);
        setContentView(layout);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing separates a real close (Close, back or finish) from a configuration change;
        // the listener is called only on a real close.
        if (isFinishing()) {
            notifyClosed(listener);
        }
    }
}
