// Stand-in for AppLovin's MAX mediation SDK, which can't be had here: a MAX banner, a plain view (a
// colored box with the word "Banner"). A load looks the ad unit up in the ad catalog
// (standin.ads.AdCatalog) and reports on the main looper either a no-fill error or loaded, then
// displayed and the revenue. A tap on the view is a click. It keeps its extra parameters.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

import standin.ads.AdCatalog;
import standin.ads.StandInAds;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private volatile MaxAdViewAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd ad;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        StandInAds.rememberContext(activity);
        setBackgroundColor(Color.rgb(0x33, 0x66, 0xcc));
        TextView word = new TextView(activity);
        word.setText("Banner");
        word.setTextColor(Color.WHITE);
        word.setGravity(Gravity.CENTER);
        addView(word, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> {
            MaxAd shown = ad;
            MaxAdViewAdListener l = listener;
            if (shown != null && l != null) l.onAdClicked(shown);
        });
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public synchronized void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public synchronized String getExtraParameter(String key) {
        return extraParameters.get(key);
    }

    public void loadAd() {
        StandInAds.postToMain(() -> {
            AdCatalog.Entry entry = AdCatalog.find(adUnitId);
            MaxAdViewAdListener l = listener;
            if (entry == null) {
                ad = null;
                if (l != null) l.onAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No Fill"));
                return;
            }
            MaxAd loaded = new MaxAd(adUnitId, MaxAdFormat.BANNER, entry.network, entry.revenuePerImpression());
            ad = loaded;
            if (l != null) {
                l.onAdLoaded(loaded);
                l.onAdDisplayed(loaded);
            }
            MaxAdRevenueListener r = revenueListener;
            if (r != null) r.onAdRevenuePaid(loaded);
        });
    }
}
