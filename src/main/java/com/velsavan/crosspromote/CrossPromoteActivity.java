/*
 * Full-screen host for a cross-promotion page. On create it reads the "url" extra and asks the
 * shared WebCacheManager to attach the cached page to the cp_container view; on destroy it
 * detaches it again.
 */
package com.velsavan.crosspromote;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavan.ad.R;
import com.velsavan.crosspromote.web.WebCacheManager;

public class CrossPromoteActivity extends AppCompatActivity {

    public static final String TAG = "tortanix" + CrossPromoteActivity.class.getSimpleName();

    public String url;
    public WebCacheManager webCache;

    public ViewGroup getContainer() {
        return findViewById(R.id.cp_container);
    }

    public void onClose(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cross_promote);

        // The launching intent must carry extras with a "url" string, since getExtras() returns
        // null otherwise and this line throws.
        this.url = getIntent().getExtras().getString("url");

        webCache = WebCacheManager.getInstance(getApplicationContext());
        // If the page is not ready yet, show returns false and the container stays empty.
        webCache.show(this.url, getContainer());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the same container that show attached the page to.
        webCache.release(getContainer());
    }

    @Override
    public void onStart() {
        super.onStart();
        ZenLog.debug(TAG, "onStart");
    }
}
