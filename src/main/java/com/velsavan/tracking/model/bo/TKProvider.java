/*
 * Base class for tracking providers. initWithModel stores the context and model and starts a
 * session with a random UUID and a log counter at zero, and it must run before getCommonParams or
 * isAutoRecord because both use that state. getCommonParams builds the device and app properties
 * once, caches them, refreshes the country and ids on every call, and adds a logId once
 * generateNewLogId has run. The tracking methods all return false here and are meant to be
 * overridden.
 */
package com.velsavan.tracking.model.bo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.util.DeviceTool;
import com.velsavan.tracking.manager.TKEventDispatcher;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.model.po.TKEvent;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;

import java.util.Locale;
import java.util.UUID;

public abstract class TKProvider implements TKApis {
    private static final String TAG = "tortanix";

    /**
     * sessionId and logId together make log ids of the form "<uuid>-<n>", unique within one
     * initialization.
     */
    private String sessionId;
    private int logId;

    Context context;
    TKProviderModel model;
    protected boolean isInitialized;
    /**
     * Always returns true. It resets logId but not staticCommonParam, so calling it again with a
     * different context keeps the device properties already cached.
     */
    public boolean initWithModel(Context context, TKProviderModel model) {
        isInitialized = true;
        this.model = model;
        this.context = context;
        sessionId = UUID.randomUUID().toString();
        logId = 0;

        LogTool.d(TAG, "TKProvider %s initializating.", getProviderName());
        return true;
    }

    protected String generateNewLogId() {
        // Pre-increment means the first call returns "<sessionId>-1", while getCurrentLogId before
        // any call gives "<sessionId>-0".
        logId++;
        return getCurrentLogId();
    }

    protected String getCurrentLogId() {
        // Locale.US keeps the counter in ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%s-%d", sessionId, logId);
    }

    protected TKProviderModel getModel() { return model; }

    protected boolean isProduction() {
        return TKManager.getInstance().isProduction();
    }
    public boolean isInitialized() {
        return isInitialized;
    }
    public void onProviderInitialized() {
        // does nothing, override if needed
    }

    public boolean isAutoRecord() { return model.isAutoRecord; }

    public void onNewIntent(Activity activity, Intent intent) {
        // does nothing, override if needed
    }

    public void onRegisterEventRecorders(TKEventDispatcher eventDispatcher){
        // does nothing, override if needed
    }

    public boolean hasDebugView() { return false; } // Derived class shoud overwrite this in needed.
    public void showDebugView(Context context) {}
    public void onDebugViewCreated(Activity activity, FragmentManager fragmentManager, NavController navController) {}

    private JsonObject getDeviceProp() {
        JsonObject data = new JsonObject();
        data.addProperty("packageName", context.getPackageName());
        data.addProperty("platform", "android");
        data.addProperty("platformVersion", String.valueOf(Build.VERSION.SDK_INT));
        data.addProperty("language", Locale.getDefault().getLanguage());
        data.addProperty("tortanixVersion", ZenApp.getSdkVersion());

        // app version
        try {
            PackageInfo pInfo = ZenApp.INSTANCE.getPackageInfo();
            if (pInfo != null) {
                data.addProperty("versionCode", String.valueOf(pInfo.versionCode));
                data.addProperty("versionName", pInfo.versionName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // device prop
        data.addProperty("deviceModel", Build.DEVICE);
        data.addProperty("manufacturer", Build.MANUFACTURER);
        data.addProperty("brand", Build.BRAND);
        data.addProperty("model", Build.MODEL);

        // The isEmulator key is only written when the check is true, so consumers must treat its
        // absence as false.
        if (DeviceTool.isRunningOnEmulator()) {
            data.addProperty("isEmulator", DeviceTool.isRunningOnEmulator());
        }

        // The advertising id may still be null at this point. getCommonParams checks again on
        // later calls and adds it once it becomes available.
        if (TKManager.getInstance().getAdvertisingId() != null) {
            data.addProperty("advertisingId", TKManager.getInstance().getAdvertisingId());
            data.addProperty("isLimitAdTracking", TKManager.getInstance().getIsLimitAdTrackingEnabled());
        }

        String androidId = ZenApp.INSTANCE.getAndroidId(context);
        if (androidId != null) {
            data.addProperty("androidId", androidId);
        }

        // TKManager
        data.addProperty("isProduction", TKManager.getInstance().isProduction());
        return data;
    }

    /**
     * Cached per instance, not static despite its name. It is filled lazily on the first
     * getCommonParams call.
     */
    JsonObject staticCommonParam = null;
    public JsonObject getCommonParams() {

        // caching device props
        if (staticCommonParam == null) {
            staticCommonParam = getDeviceProp();
        }

        // Country, adjustId and userId are overwritten on every call so the cached object tracks
        // their current values.
        staticCommonParam.addProperty("country", DeviceTool.getCountryCode(context));

        // Addtional:
        // advertising id
        if (!staticCommonParam.has("advertisingId") &&
            TKManager.getInstance().getAdvertisingId() != null) {
            staticCommonParam.addProperty("advertisingId", TKManager.getInstance().getAdvertisingId());
            staticCommonParam.addProperty("isLimitAdTracking", TKManager.getInstance().getIsLimitAdTrackingEnabled());
        }

        staticCommonParam.addProperty("adjustId", ZenRuntimeProperties.getAdjustId());
        staticCommonParam.addProperty("userId", ZenRuntimeProperties.getUserId());
        // When a log id exists, a deep copy is returned so logId never gets into the cache. For
        // example, with sessionId "abc" after two generateNewLogId calls, the copy carries
        // "abc-2". When logId is 0, the cached object itself is returned, and any change a caller
        // makes to it persists into later calls.
        if (logId > 0) {
            JsonObject ret = staticCommonParam.deepCopy();
            ret.addProperty("logId", getCurrentLogId());
            return ret;
        }

        return staticCommonParam;
    }

    public boolean trackEvent(TKEventRecorderModel model, TKEvent event) {
        // Delegates to the name-and-parameters overload, so a subclass that overrides only that
        // overload also handles TKEvent objects.
        return trackEvent(model, event.getName(), event.getParameters());
    }

    public boolean trackEvent(TKEventRecorderModel model, String name, JsonObject parameters) {
        return false;
    }

    // Standard Event Tracking
    public boolean trackStandardPurchase(TKEventRecorderModel model, float price, String currency, JsonObject parameters){
        return false;
    }

    public boolean trackStandardAdImpression(TKEventRecorderModel model, String adSource, JsonObject parameters) {
        return false;
    }

    public boolean trackStandardAdClick(TKEventRecorderModel model, String adSource, JsonObject parameters) {
        return false;
    }

    public boolean trackStandardLevelAchieved(TKEventRecorderModel model, int level, JsonObject parameters) {
        return false;
    }

    public boolean trackStandardTutorialBegin(TKEventRecorderModel model,String tutorialName, JsonObject parameters) {
        return false;
    }

    public boolean trackStandardTutorialComplete(TKEventRecorderModel model,String tutorialName, JsonObject parameters) {
        return false;
    }

    public boolean trackStandardUnlockAchievement(TKEventRecorderModel model,String achievement, JsonObject parameters) {
        return false;
    }

    public boolean trackStandardCompleteRegistration(TKEventRecorderModel model, String provider, JsonObject parameters) {
        return false;
    }

    // Retrieving Properties
    public String getProviderName() {
        // Subclasses should override this, because the value appears in the initialization log
        // message in initWithModel.
        return "TKProviderBase";
    }

    public String getSDKVersion() {
        return "0.1.0";
    }
}
