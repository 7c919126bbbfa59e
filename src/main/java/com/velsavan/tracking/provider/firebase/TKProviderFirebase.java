/*
 * Sends tracking events to Firebase Analytics. It also turns paid ad revenue, received over the
 * default EventBus, into threshold-based revenue events and per-impression events. initWithModel
 * must run first: it checks that the model names this provider, takes the analytics instance
 * passed in or obtains one, opens the private "tk_firebase" preferences that hold the running
 * revenue sums, fills the threshold map and subscribes to the bus. onAdRevenuePaid then adds each
 * payment to every stored sum and logs an event when a sum reaches its threshold. The
 * trackStandard methods and trackEvent copy the caller's JSON values into a Bundle, add their own
 * parameter, and return false instead of throwing.
 */
package com.velsavan.tracking.provider.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.util.ZenSharedPreferences;
import com.velsavan.tracking.manager.TKEventDispatcher;
import com.velsavan.tracking.message.AdRevenuePaidBase;
import com.velsavan.tracking.message.AdRevenuePaidDetailMessage;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.utils.JsonObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Track event with Firebase trackers.
 */

public class TKProviderFirebase extends TKProvider {
    /**
     * The same log tag value is declared in TKProviderFirebaseWithLogUpload.
     */
    private static final String TAG = "tortanix";

    /**
     * Persistent store of accumulated revenue not yet reported, keyed by the event names in
     * recorderConfigs, so the sums survive app restarts; it is null until initWithModel runs.
     */
    ZenSharedPreferences firebaseTKConfig;
    /**
     * Maps each revenue event name to the threshold its running sum must reach before the event is
     * sent.
     */
    Map<String, Double> recorderConfigs;

    /**
     * Event recorder for adRevenue paid.
     *
     * Once threshold is reached, send the event once and reset the accumulated revenue.
     */
    public static final String TAICHI_ADS_REVENUE_01 = "Total_Ads_Revenue_01";
    public static final String TAICHI_ADS_REVENUE_001 = "Total_Ads_Revenue_001";

    public TKProviderFirebase() {
        super();
    }

    /**
     * Takes an analytics instance from the caller; initWithModel keeps it instead of fetching the
     * shared one.
     */
    public TKProviderFirebase(FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    FirebaseAnalytics analytics;
    @Override
    public boolean initWithModel(Context context, TKProviderModel model) {
        // Rejects a missing model, or one whose provider is not "firebase", before any state is
        // set up, so such a model never subscribes to the bus.
        if (model == null || model.provider == null || !model.provider.equals(getProviderName())) {
            LogTool.e(TAG, "TKProviderFirebase initWithModel failed.");
            return false;
        }

        super.initWithModel(context, model);
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }

        firebaseTKConfig = new ZenSharedPreferences(context.getSharedPreferences("tk_firebase", Context.MODE_PRIVATE));

        recorderConfigs = new HashMap<>();
        // trigger an event every $0.1
        recorderConfigs.put(TAICHI_ADS_REVENUE_01, 0.1);
        recorderConfigs.put(TAICHI_ADS_REVENUE_001, 0.01);

        // Registered last, so no revenue message reaches onAdRevenuePaid before the preferences
        // and thresholds it reads exist.
        EventBus.getDefault().register(this);
        return true;
    }

    @Subscribe
    public void onAdRevenuePaid(AdRevenuePaidBase adRevenuePaidBase) {
        // Each threshold keeps its own sum and receives the same payment. Example: stored sums are
        // 0.08 and 0.005 and a payment of 0.03 arrives. The first sum becomes 0.11, which is at
        // least 0.1, so an event with value 0.11 is logged and the sum resets to 0. The second
        // becomes 0.035, at least 0.01, so it is logged with 0.035 and reset. The whole sum is
        // reported, and nothing above the threshold carries over.
        for(Map.Entry<String, Double> entry : recorderConfigs.entrySet()) {
            double revenue = firebaseTKConfig.getDouble(entry.getKey(), 0.0) + adRevenuePaidBase.getRevenue();
            ZenSharedPreferences.Editor editor = firebaseTKConfig.edit();
            if (revenue >= entry.getValue()) {
                trackAdRevenueEvent(entry.getKey(), revenue);
                editor.putDouble(entry.getKey(), 0.0);
            } else {
                editor.putDouble(entry.getKey(), revenue);
            }
            // Written synchronously for each entry, so each sum is on disk before the next
            // threshold is processed.
            editor.commit();
        }

        // Only detailed messages carry the platform, network, format and unit fields the
        // impression event needs; base messages update only the sums.
        if (adRevenuePaidBase instanceof AdRevenuePaidDetailMessage) {
            trackAdImpressionEvent((AdRevenuePaidDetailMessage) adRevenuePaidBase);
        }
    }

    /**
     * Maps the message fields onto Firebase's standard ad-impression parameters, with the currency
     * fixed to USD and the single payment as the value.
     */
    private void trackAdImpressionEvent(final AdRevenuePaidDetailMessage message) {
        Bundle adBundle = new Bundle();
        adBundle.putString(FirebaseAnalytics.Param.AD_PLATFORM, message.getAdPlatform());
        adBundle.putString(FirebaseAnalytics.Param.AD_SOURCE, message.getNetworkName());
        adBundle.putString(FirebaseAnalytics.Param.AD_FORMAT, message.getFormat());
        adBundle.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, message.getAdUnitIdentifier());
        adBundle.putDouble(FirebaseAnalytics.Param.VALUE, message.getRevenue());
        adBundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        analytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, adBundle);
        LogTool.d(TAG, "trackAdImpressionEvent: %s revenue: %f", message, message.getRevenue());
    }

    /**
     * Logs a custom event named after the threshold key, with the accumulated sum, not the last
     * payment, as its USD value.
     */
    private void trackAdRevenueEvent(String name, double adRevenue) {
        Bundle bundle = new Bundle();
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, adRevenue);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        analytics.logEvent(name, bundle);
        LogTool.d(TAG, "trackAdRevenueEvent: %s revenue: %f", name, adRevenue);
    }

    /**
     * Lists the class name, then each threshold's stored sum against its limit. Locale.US keeps
     * the decimal separator a dot, e.g. "0.050000 / 0.100000". initWithModel must already have
     * filled recorderConfigs and firebaseTKConfig.
     */
    protected List<ListItem> buildDebugInfo() {
        List<ListItem> items = new ArrayList<>();
        items.add(new BasicInfoItem("Class name", getClass().getName(), BasicInfoItem.BasicInfoStyle.SubTitle));
        items.add(new BasicInfoItem("UAC 3.0 Taichi events enabled.", "Accumulate to threshold to send the event.", BasicInfoItem.BasicInfoStyle.SubTitle));
        for (Map.Entry<String, Double> entry : recorderConfigs.entrySet()) {
            double revenue = firebaseTKConfig.getDouble(entry.getKey(), 0);
            items.add(new BasicInfoItem(entry.getKey(), String.format(Locale.US, "%f / %f", revenue, entry.getValue())));
        }

        return items;
    }

    @Override
    public void showDebugView(Context context) {
        ZenCommonListActivity.startCommonListActivity(buildDebugInfo(), "UAC 3.0 firebase events", context);
    }

    @Override
    public void onRegisterEventRecorders(TKEventDispatcher tkEventDispatcher) {
        super.onRegisterEventRecorders(tkEventDispatcher);
        tkEventDispatcher.registerEventModelWithRecorder("complete_registration", new TKEventRecorderModel(getProviderName()));
    }

    @Override
    public boolean trackStandardLevelAchieved(TKEventRecorderModel model, int level, JsonObject eventValue) {
        try {
            Bundle bundle = new Bundle();
            // The caller's values go in first, so the level parameter added next replaces any key
            // of the same name from eventValue.
            JsonObjectUtils.toBundle(eventValue, bundle);

            bundle.putInt(FirebaseAnalytics.Param.LEVEL, level);

            analytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
            return true;
        } catch (Exception e) {
            LogTool.e(TAG, "trackStandardLevelAchieved failed with exception: " + e.getLocalizedMessage());
        }

        return false;
    }

    @Override
    public boolean trackStandardTutorialBegin(TKEventRecorderModel model, String contentID, JsonObject eventValue) {
        try {
            Bundle bundle = new Bundle();
            JsonObjectUtils.toBundle(eventValue, bundle);

            // Added after the copied values, so contentID replaces any "contentId" key in
            // eventValue.
            bundle.putString("contentId", contentID);

            analytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle);
            return true;
        } catch (Exception e) {
            LogTool.e(TAG, "trackStandardTutorialBegin failed with exception: " + e.getLocalizedMessage());
        }

        return false;
    }

    @Override
    public boolean trackStandardTutorialComplete(TKEventRecorderModel model, String contentID, JsonObject eventValue) {
        try {
            Bundle bundle = new Bundle();
            JsonObjectUtils.toBundle(eventValue, bundle);

            bundle.putString("contentId", contentID);

            analytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle);
            return true;
        } catch (Exception e) {
            LogTool.e(TAG, "trackStandardTutorialComplete failed with exception: " + e.getLocalizedMessage());
        }

        return false;
    }

    @Override
    public boolean trackStandardUnlockAchievement(TKEventRecorderModel model, String achievementID, JsonObject eventValue) {
        try {
            Bundle bundle = new Bundle();
            JsonObjectUtils.toBundle(eventValue, bundle);

            // Added last, so achievementID takes precedence over an "achievement_id" entry in
            // eventValue.
            bundle.putString("achievement_id", achievementID);

            analytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, bundle);
            return true;
        } catch (Exception e) {
            LogTool.e(TAG, "trackStandardUnlockAchievement failed with exception: " + e.getLocalizedMessage());
        }

        return false;
    }

    @Override
    public boolean trackStandardCompleteRegistration(TKEventRecorderModel model, String registration, JsonObject eventValue) {
        try {
            Bundle bundle = new Bundle();
            JsonObjectUtils.toBundle(eventValue, bundle);

            // Registration is reported as Firebase's sign-up event, with the registration string
            // as the sign-up method parameter.
            bundle.putString(FirebaseAnalytics.Param.METHOD, registration);

            analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
            return true;
        } catch (Exception e) {
            LogTool.e(TAG, "trackStandardCompleteRegistration failed with exception: " + e.getLocalizedMessage());
        }

        return false;
    }

    @Override
    public boolean trackEvent(TKEventRecorderModel model, String eventName, JsonObject eventValue) {
        try {
            Bundle bundle = new Bundle();
            // No parameter is added here; the event name and the copied values are passed through
            // as given.
            JsonObjectUtils.toBundle(eventValue, bundle);

            analytics.logEvent(eventName, bundle);
            LogTool.d(TAG, "trackEvent[%s] %s %s", getCurrentLogId(), eventName, eventValue.toString());
            return true;
        } catch (Exception e) {
            LogTool.e(TAG, "trackEvent failed with exception: " + e.getLocalizedMessage());
        }

        return false;
    }

    @Override
    public String getProviderName() {
        // Must match the provider field of the model, or initWithModel refuses to start.
        return "firebase";
    }

    @Override
    public String getSDKVersion() {
        return "20.3.3";
    }

    @Override
    public boolean hasDebugView() {
        return true;
    }
}
