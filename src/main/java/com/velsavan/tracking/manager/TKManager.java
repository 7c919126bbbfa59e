/*
 * Runs tracking for the SDK. Setup happens in initOnApplicationCreated: it registers for EventBus,
 * starts reading the advertising id on the executor, then loads the recorder models and creates
 * the providers named in the config. Those providers, and any registered later, go into one map
 * keyed by name. Each track call goes through dispatch, which asks the event dispatcher which
 * models each provider has for the event, while trackEventByProvider aims at one provider only.
 * SDK events arrive from EventBus in onSDKTracker and are sent and kept by the dispatcher for
 * resending and the debug view.
 */
package com.velsavan.tracking.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.config.ZenConfigManager;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.tracking.SDKTracker;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.util.adid.AdvertisingIdClient;
import com.velsavan.tracking.TKConstants;
import com.velsavan.tracking.manager.protocol.TKSDKEvent;
import com.velsavan.tracking.message.ActivityCreatedMessage;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEvent;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.ui.TKDebugActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * The tracking module: creates the providers of the bundled tracking config, keeps those that
 * other modules register, and hands each event to the providers that record it: those with a
 * recorder model for it, else those that record every event (isAutoRecord).
 */
public class TKManager extends SDKModule {
    private static final String TAG = "tortanix";
    private static final String CONFIG_FILE = "tracking_config.json";
    /**
     * The flag key is this prefix plus the event name, e.g. tutorial_done becomes
     * only_once_tutorial_done.
     */
    private static final String ONLY_ONCE_KEY_PREFIX = "only_once_";
    /**
     * Maps a provider name in the config to the class created for it. A name not here is logged
     * and skipped, though such a provider can still be added through registerProvider.
     */
    private static final Map<String, String> PROVIDER_CLASSES = new HashMap<>();

    static {
        PROVIDER_CLASSES.put(TKConstants.ZENTRACKING_PROVIDER_SDK_HTTP, "com.velsavan.tracking.provider.http.TKProviderHTTP");
        PROVIDER_CLASSES.put(TKConstants.ZENTRACKING_PROVIDER_FIREBASE, "com.velsavan.tracking.provider.firebase.TKProviderFirebaseWithLogUpload");
        PROVIDER_CLASSES.put(TKConstants.ZENTRACKING_PROVIDER_ADJUST, "com.velsavan.tracking.provider.adjust.TKProviderAdjust");
    }

    /**
     * Lets dispatch send any kind of track call; the model is null when the provider records the
     * event without one.
     */
    private interface ProviderCall {
        boolean track(TKProvider provider, TKEventRecorderModel model);
    }

    private final Map<String, TKProvider> providers = new ConcurrentHashMap<>();
    private final TKEventDispatcher eventDispatcher = new TKEventDispatcher();
    private Application application;
    /**
     * Written on the executor by readAdvertisingId and read from any thread, hence volatile; null
     * and false until that read succeeds.
     */
    private volatile String advertisingId;
    private volatile boolean limitAdTrackingEnabled;

    public static TKManager getInstance() {
        return SDKModule.getOrCreateModuleByType(ModuleType.ZENTracking, TKManager.class);
    }

    @Override
    public void initOnApplicationCreated(Application application) {
        super.initOnApplicationCreated(application);
        this.application = application;
        // Registered first, so SDK events reach onSDKTracker even when the config is missing and
        // no provider is created.
        EventBus.getDefault().register(this);
        // Submitted to the executor because getAdvertisingIdInfo blocks and refuses the main
        // thread.
        getExecutorService().submit(this::readAdvertisingId);

        JsonObject config = ZenConfigManager.loadConfigFromFile(CONFIG_FILE);
        if (config == null) {
            LogTool.e(TAG, "TKManager, no tracking config in %s.", CONFIG_FILE);
            // Without a config the module still counts as ready, with no recorder models and no
            // providers.
            return;
        }
        Gson gson = new Gson();
        if (config.has("events")) {
            for (Map.Entry<String, JsonElement> event : config.getAsJsonObject("events").entrySet()) {
                // Each value under events must be a JSON array of recorder models, e.g. an array
                // of two objects under one event name registers two models for that event.
                for (JsonElement model : event.getValue().getAsJsonArray()) {
                    eventDispatcher.registerEventModelWithRecorder(event.getKey(), gson.fromJson(model, TKEventRecorderModel.class));
                }
            }
        }
        // Providers come after the events, so by the time each one is registered the config's
        // models are in place.
        if (config.has("providers")) {
            for (JsonElement element : config.getAsJsonArray("providers")) {
                createProvider(gson.fromJson(element, TKProviderModel.class));
            }
        }
    }

    private void createProvider(TKProviderModel model) {
        String className = PROVIDER_CLASSES.get(model.provider);
        if (className == null) {
            LogTool.e(TAG, "TKManager, unknown provider %s.", model.provider);
            return;
        }
        try {
            // The class must be in this build and have a public no-argument constructor; a missing
            // class is logged, not thrown.
            TKProvider provider = (TKProvider) Class.forName(className).newInstance();
            if (provider.initWithModel(application, model)) {
                registerProvider(provider);
            } else {
                LogTool.e(TAG, "TKManager, provider %s failed to init.", model.provider);
            }
        } catch (ReflectiveOperationException e) {
            LogTool.e(TAG, "TKManager, provider %s is not in this build.", model.provider);
        }
    }

    private void readAdvertisingId() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(application);
            // The flag is set before the id, and on failure both keep their initial values.
            limitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
            advertisingId = info.getId();
        } catch (Exception e) {
            LogTool.w(TAG, "TKManager, no advertising id: %s", e.getMessage());
        }
    }

    /**
     * A provider that has not been initialised is initialised without a model, which gives it its
     * defaults. One with the same name replaces the earlier one.
     */
    public void registerProvider(TKProvider provider) {
        // A provider whose init fails is dropped without being added or told anything further.
        if (!provider.isInitialized() && !provider.initWithModel(application, null)) {
            LogTool.e(TAG, "TKManager, failed to register provider %s.", provider.getProviderName());
            return;
        }
        // Put in the map before its recorders and its own init hook run, so the provider can be
        // found by name from within those calls.
        providers.put(provider.getProviderName(), provider);
        provider.onRegisterEventRecorders(eventDispatcher);
        provider.onProviderInitialized();
        LogTool.i(TAG, "TKManager, provider %s registered.", provider.getProviderName());
    }

    public TKProvider getProvider(String providerName) {
        return providers.get(providerName);
    }

    public TKEventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    private void dispatch(String eventName, ProviderCall call) {
        // Providers are visited in the map's own order, which is not the order of registration.
        for (TKProvider provider : providers.values()) {
            try {
                List<TKEventRecorderModel> models = eventDispatcher.getRecorderModels(eventName, provider.getProviderName());
                // E.g. a provider with two models for the event is called twice, and one with no
                // models but isAutoRecord is called once with a null model. A provider with
                // neither is not called at all.
                if (!models.isEmpty()) {
                    for (TKEventRecorderModel model : models) {
                        call.track(provider, model);
                    }
                } else if (provider.isAutoRecord()) {
                    call.track(provider, null);
                }
            } catch (Exception e) {
                LogTool.e(TAG, "TKManager, provider %s failed on %s: %s", provider.getProviderName(), eventName, e.getMessage());
            }
        }
    }

    public void trackEvent(String eventName, JsonObject params) {
        TKEvent event = new TKEvent(eventName, params);
        dispatch(eventName, (provider, model) -> provider.trackEvent(model, event));
    }

    /**
     * Tracked once per install; later calls with the same name do nothing.
     */
    public void trackOnlyOnceEvent(String eventName, JsonObject params) {
        // Needs initOnApplicationCreated to have run, since application is used here.
        SharedPreferences prefs = application.getSharedPreferences(TKConstants.ZENTRACKING_PREF, Context.MODE_PRIVATE);
        String key = ONLY_ONCE_KEY_PREFIX + eventName;
        // The check and the mark happen under one lock, so two threads calling with the same name
        // send the event once.
        synchronized (this) {
            if (prefs.getBoolean(key, false)) {
                LogTool.d(TAG, "TKManager, %s was tracked before, skip.", eventName);
                return;
            }
            // Marked before sending, so the event counts as tracked even if sending then fails;
            // apply writes to disk in the background.
            prefs.edit().putBoolean(key, true).apply();
        }
        trackEvent(eventName, params);
    }

    /**
     * Sends the event through that provider alone, whether or not it records events by itself.
     */
    public void trackEventByProvider(String providerName, TKEvent event) {
        TKProvider provider = providers.get(providerName);
        if (provider == null) {
            LogTool.w(TAG, "TKManager, no provider %s for %s.", providerName, event.getName());
            return;
        }
        List<TKEventRecorderModel> models = eventDispatcher.getRecorderModels(event.getName(), providerName);
        // Unlike dispatch, a provider with no models still gets the event once, with a null model.
        if (models.isEmpty()) {
            provider.trackEvent(null, event);
        }
        for (TKEventRecorderModel model : models) {
            provider.trackEvent(model, event);
        }
    }

    /**
     * The standard events go through dispatch under fixed event names, so recorder models
     * registered for those names choose the providers.
     */
    public void trackStandardPurchase(float price, String currency, JsonObject params) {
        dispatch(TKConstants.ZENTRACKING_EVENT_STANDARD_PURCHASE, (provider, model) -> provider.trackStandardPurchase(model, price, currency, params));
    }

    public void trackStandardLevelAchieved(int level, JsonObject params) {
        dispatch(TKConstants.ZENTRACKING_EVENT_STANDARD_LEVEL_ACHIEVED, (provider, model) -> provider.trackStandardLevelAchieved(model, level, params));
    }

    public void trackStandardAdImpression(String adType, JsonObject params) {
        dispatch(TKConstants.ZENTRACKING_EVENT_STANDARD_AD_IMPRESSION, (provider, model) -> provider.trackStandardAdImpression(model, adType, params));
    }

    public void trackStandardAdClick(String adType, JsonObject params) {
        dispatch(TKConstants.ZENTRACKING_EVENT_STANDARD_AD_CLICK, (provider, model) -> provider.trackStandardAdClick(model, adType, params));
    }

    public void trackStandardTutorialBegin(String tutorialId, JsonObject params) {
        dispatch(TKConstants.ZENTRACKING_EVENT_STANDARD_TUTORIAL_BEGIN, (provider, model) -> provider.trackStandardTutorialBegin(model, tutorialId, params));
    }

    public void trackStandardTutorialComplete(String tutorialId, JsonObject params) {
        dispatch(TKConstants.ZENTRACKING_EVENT_STANDARD_TUTORIAL_COMPLETE, (provider, model) -> provider.trackStandardTutorialComplete(model, tutorialId, params));
    }

    public void trackStandardUnlockAchievement(String achievementId, JsonObject params) {
        dispatch(TKConstants.ZENTRACKING_EVENT_STANDARD_UNLOCK_ACHIEVEMENT, (provider, model) -> provider.trackStandardUnlockAchievement(model, achievementId, params));
    }

    public void trackStandardCompleteRegistration(String method, JsonObject params) {
        dispatch(TKConstants.ZENTRACKING_EVENT_STANDARD_COMPLETE_REGISTRATION, (provider, model) -> provider.trackStandardCompleteRegistration(model, method, params));
    }

    public List<String> getAllRegisteredEventNames() {
        return eventDispatcher.getRegisteredEventNames();
    }

    public boolean hasRegisteredEventName(String eventName) {
        return eventDispatcher.getRegisteredEventNames().contains(eventName);
    }

    /**
     * Sends again the SDK events of this run that were sent for that user.
     */
    public void sendUserActEventsByUserId(String userId) {
        // Resent with isResend true so the kept list does not grow; a null userId matches nothing.
        for (TKSDKEvent event : eventDispatcher.getSDKEvents()) {
            if (userId != null && userId.equals(event.userId)) {
                eventDispatcher.trackSDKEvent(event, true);
            }
        }
    }

    /**
     * The core SDK's own events go out through the SDK HTTP provider.
     */
    @Subscribe
    public void onSDKTracker(SDKTracker tracker) {
        // Delivered on the thread that posted the tracker, EventBus's default, since no thread
        // mode is set.
        TKInternalManager.trackSDKEventWithSdkHttp(new TKEvent(tracker.getName(), tracker.getProperties()));
    }

    public boolean isProduction() {
        return ZenApp.INSTANCE.isProduction();
    }

    /**
     * May be null while the read on the executor is pending or after it failed.
     */
    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean getIsLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }

    public ExecutorService getExecutorService() {
        return ZenApp.INSTANCE.getExecutorService();
    }

    @Override
    public void initOnActivityCreated(Activity activity) {
        // Posted sticky, so a subscriber that registers later still gets the last message. The
        // weak reference keeps the activity collectable, and the intent's data may be null.
        EventBus.getDefault().postSticky(new ActivityCreatedMessage(new WeakReference<>(activity), activity.getIntent().getData()));
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        // Every registered provider sees each new intent, not just those that record events.
        for (TKProvider provider : providers.values()) {
            provider.onNewIntent(activity, intent);
        }
    }

    /**
     * The providers' debug views, and the SDK events kept since the start with their detail.
     */
    @Override
    public void showDebugView(Activity activity) {
        List<ListItem> items = new ArrayList<>();
        for (TKProvider provider : providers.values()) {
            if (provider.hasDebugView()) {
                // Only providers with their own debug view get a row.
                items.add(new ButtonItem(provider.getProviderName(), "Open", view -> provider.showDebugView(activity)));
            }
        }
        // The events are copied when the row is tapped and passed as parcelable extras, so the
        // screen shows those kept up to that moment.
        items.add(new ButtonItem("SDK Events", "Open", view -> activity.startActivity(new Intent(activity, TKDebugActivity.class)
                .putParcelableArrayListExtra("events", new ArrayList<>(eventDispatcher.getSDKEvents())))));
        ZenCommonListActivity.startCommonListActivity(items, "Tracking", activity);
    }

    @Override
    public boolean isReady() {
        // True once initOnApplicationCreated has run, whether or not the config was found.
        return application != null;
    }

    @Override
    public ModuleType getModuleType() {
        return ModuleType.ZENTracking;
    }

    @Override
    public String getModuleVersion() {
        return TKConstants.VERSION;
    }
}
