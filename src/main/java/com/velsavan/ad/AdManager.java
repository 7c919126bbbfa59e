/*
 * A single ad-SDK module coordinates four ad types for an Android app: app open, interstitial,
 * rewarded video and banner. Application creation registers activity and process-lifecycle
 * observers and posts SDK setup (config, per-type managers keyed by type name, tracking providers)
 * to the worker handler. The first activity then starts partner and ad-manager init, followed by a
 * periodic cache timer. Most public calls post to the worker handler and forward to the placement
 * manager found by type name, logging and returning a default when that manager is absent. Shows
 * share a 2-second throttle through lastShowTime, and appActive (flipped on foreground and
 * background) gates the timer and app-open polling.
 */
package com.velsavan.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.safedk.android.utils.Logger;
import com.velsavan.ad.manager.AdBackgroundWorker;
import com.velsavan.ad.manager.AdBannerManager;
import com.velsavan.ad.manager.AdCacheLimitation;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.manager.AdInterstitialManager;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.manager.AdPlacementManager;
import com.velsavan.ad.manager.AdRewardedVideoManager;
import com.velsavan.ad.manager.AppOpenManager;
import com.velsavan.ad.partner.AdInstanceCreator;
import com.velsavan.ad.tracking.TKProviderAdsHTTP;
import com.velsavan.ad.tracking.trackers.AdTracker;
import com.velsavan.ad.ui.BlockPartnerActivity;
import com.velsavan.ad.ui.ZenAdDebugActivity;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.storage.SharedPreferencesProvider;
import com.velsavan.crosspromote.CrossPromoteManager;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.model.bo.TKProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Registered with the SDK as the ZENAd module; as a LifecycleObserver it receives process
 * start/stop through the annotated onForeground and onBackground methods.
 */
public class AdManager extends SDKModule implements LifecycleObserver {

  public Application application;
  /**
   * Opened in initSdk as the private "zad_local_setting" preferences and handed to the banner
   * manager; null until then.
   */
  public SharedPreferences localSettings;
  public AppOpenManager appOpenManager = null;
  public AdInterstitialManager interstitialManager = null;
  public AdRewardedVideoManager rewardedVideoManager = null;
  public AdBannerManager bannerManager = null;

  /**
   * Built eagerly so initSdk can register it as the AdInstanceCreator before any ad manager is
   * created.
   */
  public final AdPartnerManager partnerManager = new AdPartnerManager();
  /**
   * Keyed by the strings "appOpen", "interstitial", "rewardedVideo" and "banner", all filled in
   * initSdk; empty before that, so every type lookup falls into its "call init first" branch. A
   * concurrent map because callers read it from any thread while the worker fills it.
   */
  public final Map<String, AdPlacementManager> placementManagers = new ConcurrentHashMap<>();
  /**
   * First activity passed to initOnActivityCreated, set once under the instance lock; later
   * activities never replace it.
   */
  public Activity activity;
  /**
   * Registered as the application's activity lifecycle callbacks in initOnApplicationCreated and
   * used for the current top activity.
   */
  public final ActivityTracker activityTracker = new ActivityTracker();
  /**
   * Set true only as the last step of initSdk, after every ad-type manager exists and is
   * registered in placementManagers.
   */
  public boolean initialized;
  /**
   * Wall-clock millis of the last show handed to a placement manager; 0 means no show yet, so the
   * first request is never throttled.
   */
  public long lastShowTime;
  /**
   * True between process ON_START and ON_STOP; the ad timer idles and app-open polling stops while
   * it is false.
   */
  public boolean appActive = false;
  /**
   * Guards showAppOpenWithTimeout against overlapping requests while a polling loop is in
   * progress.
   */
  public boolean appOpenShowing = false;
  public final Handler workerHandler;
  /**
   * Handler of the app-open polling request in progress, cleared when that request shows an ad or
   * gives up.
   */
  public Handler appOpenHandler = null;

  /**
   * Standard provider by default; initStorageProvider may replace it with a reflectively created
   * subclass.
   */
  public SharedPreferencesProvider storageProvider;

  // timer related
  public final int timerIntervalMs = 5000;
  /**
   * Makes only the first "ad_timer_start" event carry result=true; later restarts send the event
   * without it.
   */
  public boolean timerReported = false;

  /**
   * Whether the timer last saw the app active, so start and stop events are each sent once per
   * transition.
   */
  public boolean timerRunning = false;

  public AdManager() {

    this.initialized = false;
    this.lastShowTime = 0;
    this.storageProvider = new SharedPreferencesProvider();

    // Needs ZenApp to be set up before this module is constructed, since the handler is taken from
    // it here.
    workerHandler = ZenApp.INSTANCE.getSDKHandler();

    // Runs in the constructor, so storageProvider is final before any getSharedPreferences call.
    initStorageProvider();
  }

  /**
   * Looks the module up in the SDKModule registry by type and creates it through this class on
   * first use.
   */
  public static AdManager getInstance() {
    return SDKModule.getOrCreateModuleByType(ModuleType.ZENAd, AdManager.class);
  }

  public static boolean isProduction() {
    return ZenApp.INSTANCE.isProduction();
  }

  /**
   * Registration is deferred to the worker thread, so a listener added before initSdk has run
   * finds no placement manager and is dropped with an error log. Returns this for chaining.
   */
  public AdManager addAdListener(String adType, final AdListener adListener) {
    workerHandler.post(
        () -> {
          addAdListenerInternal(adType, adListener);
        });

    return this;
  }

  public AdManager addAppOpenListener(AdListener listener) {
    return addAdListener("appOpen", listener);
  }

  public AdManager addBannerListener(AdBannerListener listener) {
    return addAdListener("banner", listener);
  }

  public AdManager addInterstitialListener(AdListener listener) {
    return addAdListener("interstitial", listener);
  }

  public AdManager addRewardedVideoListener(AdListener listener) {
    return addAdListener("rewardedVideo", listener);
  }

  public Activity getActivity() {
    return activity;
  }

  public String getAdConfigServerUrl() {
    return ZenApp.INSTANCE.getServerInfo().getAdConfigServerUrl();
  }

  /**
   * Concatenates each registered manager's info, then the cache-limitation dump; the map's
   * iteration order, not insertion order, decides the section order.
   */
  public String getAdInfo() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, AdPlacementManager> entry : placementManagers.entrySet()) {
      sb.append(entry.getValue().getAdInfo());
    }

    sb.append(AdCacheLimitation.getInstance().dump());

    return sb.toString();
  }

  public Handler getAdWorkerHandler() {
    return workerHandler;
  }

  public String getAdjustId() {
    return ZenRuntimeProperties.getAdjustId();
  }

  public float getAppOpenEcpm(final String placement) {
    return getEcpm("appOpen", placement);
  }

  public AppOpenManager getAppOpenManager() {
    return appOpenManager;
  }

  public float getBannerHeight() {
    if (bannerManager == null) {
      LogTool.e(
          "tortanix: AdManager ->",
          "getBannerHeight failed, mBannerManager is null, should call init first.");
      return 0;
    }

    return bannerManager.getBannerHeight();
  }

  public float getBannerHeightInPixels() {
    if (bannerManager == null) {
      LogTool.e(
          "tortanix: AdManager ->",
          "getBannerHeightInPixels failed, mBannerManager is null, should call init first.");
      return 0;
    }

    return bannerManager.getBannerHeightInPixels();
  }

  public AdBannerManager getBannerManager() {
    return this.bannerManager;
  }

  public String getChannel() {
    return ZenApp.INSTANCE.getChannel();
  }

  /**
   * Prefers the application context; before initOnApplicationCreated it falls back to the first
   * activity, and returns null if neither is known.
   */
  public Context getContext() {
    if (application != null) {
      return application;
    }
    if (activity != null) {
      return activity;
    }

    return null;
  }

  /**
   * Uses the tracker's top activity when one is recorded, otherwise the first activity seen.
   */
  public Activity getCurrentActivity() {
    return activityTracker.getTopActivity() == null ? activity : activityTracker.getTopActivity();
  }

  /**
   * Declares the tracking module as a prerequisite; initSdk calls TKManager for advertising data
   * and provider registration.
   */
  @Override
  public List<Class<? extends SDKModule>> getDependencies() {
    List<Class<? extends SDKModule>> list = new ArrayList<>();
    list.add(TKManager.class);
    return list;
  }

  /**
   * Returns 0 for a null type or placement or an unknown type, so a zero eCPM can also mean the
   * lookup failed.
   */
  public float getEcpm(String adType, String placement) {
    if (adType == null || placement == null) {
      LogTool.e("tortanix: AdManager ->", "getEcpm, failed to get due to invalid input.");
      return 0;
    }

    AdPlacementManager adPlacementManager = placementManagers.get(adType);
    if (adPlacementManager == null) {
      LogTool.e("tortanix: AdManager ->", "getEcpm, failed to get adManager for type: " + adType);
      return 0;
    }

    return adPlacementManager.getEcpm(placement);
  }

  public ExecutorService getExecutorService() {
    return ZenApp.INSTANCE.getExecutorService();
  }

  public float getInterstitialEcpm(final String placement) {
    return getEcpm("interstitial", placement);
  }

  public AdInterstitialManager getInterstitialManager() {
    return interstitialManager;
  }

  @Override
  public ModuleType getModuleType() {
    return ModuleType.ZENAd;
  }

  @Override
  public String getModuleVersion() {
    return ZenApp.getSdkVersion();
  }

  public AdPartnerManager getPartnerManager() {
    return partnerManager;
  }

  @SuppressWarnings("unused")
  public AdPlacementManager getPlacementManagerByType(String adType) {
    return placementManagers.get(adType);
  }

  public float getPredefinedBannerHeightInPixels() {
    if (bannerManager == null) {
      LogTool.e(
          "tortanix: AdManager ->",
          "getPredefinedBannerHeightInPixels failed, mBannerManager is null, should call init first.");
      return 0;
    }

    return bannerManager.getPredefinedBannerHeightInPixels();
  }

  public float getRewardedVideoEcpm(final String placement) {
    return getEcpm("rewardedVideo", placement);
  }

  public AdRewardedVideoManager getRewardedVideoManager() {
    return rewardedVideoManager;
  }

  public SharedPreferences getSharedPreferences(String spName) {
    return storageProvider.getPreferences(spName, ZenApp.INSTANCE.getApplication());
  }

  public Activity getTopActivity() {
    return activityTracker.getTopActivity();
  }

  public String getUserId() {
    return ZenRuntimeProperties.getUserId();
  }

  /**
   * A null argument or an unregistered type yields false, the same answer as "no ad cached".
   */
  public boolean hasAd(String adType, String placement) {
    if (adType == null || placement == null) {
      LogTool.e("tortanix: AdManager ->", "hasAd failed, due to invalid input");
      return false;
    }

    AdPlacementManager adPlacementManager = placementManagers.get(adType);
    if (adPlacementManager == null) {
      LogTool.e(
          "tortanix: AdManager ->",
          "Check has ad failed, " + adType + "Manager is null, should call init first.");
      return false;
    }

    return adPlacementManager.hasAd(placement);
  }

  public boolean hasAppOpen(final String placement) {
    return hasAd("appOpen", placement);
  }

  public boolean hasInterstitial(final String placement) {
    return hasAd("interstitial", placement);
  }

  public boolean hasRewardedVideo(final String placement) {
    return hasAd("rewardedVideo", placement);
  }

  public void hideBanner() {
    workerHandler.post(
        () -> {
          hideBannerInternal();
        });
  }

  /**
   * Only the first call has any effect: the check and assignment happen under the instance lock,
   * so concurrent activity creations cannot both start initOnMainActivity.
   */
  @Override
  public void initOnActivityCreated(Activity activity) {
    synchronized (this) {
      if (this.activity != null) {
        LogTool.d(
            "tortanix: AdManager ->", "initOnActivityCreated, skip for it has already been called before.");
        return;
      }

      this.activity = activity;
    }

    // Posted after initSdk, which initOnApplicationCreated posted earlier to the same handler, so
    // in the usual order the managers exist when initOnMainActivity runs.
    workerHandler.post(
        () -> {
          initOnMainActivity(activity);
        });
  }

  @Override
  public void initOnApplicationCreated(Application application) {
    super.initOnApplicationCreated(application);

    this.application = application;
    // Activity tracking starts here, so getTopActivity stays null until an activity is created
    // after this call.
    application.registerActivityLifecycleCallbacks(activityTracker);
    // Hooks the process lifecycle so ON_START/ON_STOP drive appActive through onForeground and
    // onBackground.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    workerHandler.post(
        () -> {
          initSdk(application);
        });
  }

  /**
   * True as soon as any one of the four types reports enabled; false before initSdk, when no
   * managers exist.
   */
  public boolean isAdEnabled() {
    String[] adTypes = new String[] {"banner", "appOpen", "interstitial", "rewardedVideo"};
    for (String adType : adTypes) {
      if (isAdTypeEnabled(adType)) {
        return true;
      }
    }

    return false;
  }

  /**
   * An unknown type logs an error and reports false, i.e. "not empty".
   */
  public boolean isAdTypeEmpty(String adType) {
    AdPlacementManager placementManager = placementManagers.get(adType);

    if (placementManager == null) {
      LogTool.e("tortanix: AdManager ->", "isAdTypeEmpty: " + adType + " error, no placement manager exist.");
      return false;
    }

    return placementManager.isEmpty();
  }

  /**
   * Banner is read from the dedicated field; other types go through the map, and both give false
   * before init.
   */
  public boolean isAdTypeEnabled(String adType) {
    if ("banner".equals(adType)) {
      return bannerManager != null && bannerManager.isEnabled();
    }

    AdPlacementManager placementManager = placementManagers.get(adType);
    return placementManager != null && placementManager.isEnabled();
  }

  public boolean isAdTypeInitialized(String adType) {
    if ("banner".equals(adType)) {
      return bannerManager != null && bannerManager.isInitialized();
    }

    AdPlacementManager placementManager = placementManagers.get(adType);
    return placementManager != null && placementManager.isInitialized();
  }

  public boolean isAppActive() {
    return appActive;
  }

  public boolean isAppOpenEnabled(final String placement) {
    return isSlotEnabled("appOpen", placement);
  }

  public boolean isBannerShowing() {
    return bannerManager != null && bannerManager.isShowing();
  }

  public boolean isBannerShown() {
    return bannerManager != null && bannerManager.isShown();
  }

  public boolean isInterstitialEnabled(final String placement) {
    return isSlotEnabled("interstitial", placement);
  }

  /**
   * Needs both the finished initSdk and a stored application; activity init is not part of
   * readiness.
   */
  @Override
  public boolean isReady() {
    return initialized && application != null;
  }

  public boolean isRewardedVideoEnabled(final String placement) {
    return isSlotEnabled("rewardedVideo", placement);
  }

  /**
   * Covers all registered types, banner included, since bannerManager is also stored in
   * placementManagers.
   */
  public boolean isShowing() {
    for (AdPlacementManager manager : placementManagers.values()) {
      if (manager.isShowing()) {
        return true;
      }
    }

    return false;
  }

  public boolean isSlotEnabled(String adType, String placement) {
    AdPlacementManager adPlacementManager = placementManagers.get(adType);
    if (adPlacementManager == null) {
      LogTool.e(
          "tortanix: AdManager ->",
          "Check ad enabled failed "
              + adType
              + " : "
              + placement
              + ", no valid manager exist, should call init first.");
      return false;
    }

    return adPlacementManager.isPlacementEnabled(placement);
  }

  /**
   * Only queues the flag change; the worker thread sees appActive go false once this task runs.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public void onBackground() {
    LogTool.i("tortanix: AdManager ->", "AdManager received application onBackground, stopAdOperation");

    workerHandler.post(
        () -> {
          markAppInactive();
        });
  }

  /**
   * Queues markAppActive, which also asks the app-open manager to cache.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onForeground() {
    LogTool.i(
        "tortanix: AdManager ->",
        "AdManager received application onForeground, startAdOperation");
    workerHandler.post(
        () -> {
          markAppActive();
        });
  }

  public AdManager removeAdListener(String adType, final AdListener adListener) {
    workerHandler.post(
        () -> {
          removeAdListenerInternal(adType, adListener);
        });

    return this;
  }

  public AdManager removeAppOpenListener(AdListener listener) {
    return removeAdListener("appOpen", listener);
  }

  public AdManager removeBannerListener(AdBannerListener listener) {
    return removeAdListener("banner", listener);
  }

  public AdManager removeInterstitialListener(AdListener listener) {
    return removeAdListener("interstitial", listener);
  }

  public AdManager removeRewardedVideoListener(AdListener listener) {
    return removeAdListener("rewardedVideo", listener);
  }

  /**
   * Runs on the worker; enabling a type reinitialises partners and managers before the flag is
   * set, disabling only sets the flag.
   */
  public void setAdTypeEnabled(final String adType, final boolean enabled) {
    workerHandler.post(
        () -> {
          setAdTypeEnabledInternal(adType, enabled);
        });
  }

  public void setAdjustId(String adjustId) {
    LogTool.i("tortanix: AdManager ->", "setAdjustId: " + adjustId);
    ZenRuntimeProperties.setAdjustId(adjustId);
  }

  public void setAppOpenEnabled(final String placement, final boolean enabled) {
    setSlotEnabled("appOpen", placement, enabled);
  }

  @Deprecated
  public void setChannel(String channel) {
    LogTool.i(
        "tortanix: AdManager ->",
        "setChannel will no longer be existed in AdManager, use ZenApp.INSTANCE.setChannel: "
            + channel);
    ZenApp.INSTANCE.setChannel(channel);
  }

  public void setInterstitialEnabled(final String placement, final boolean enabled) {
    setSlotEnabled("interstitial", placement, enabled);
  }

  public void setRewardedVideoEnabled(final String placement, final boolean enabled) {
    setSlotEnabled("rewardedVideo", placement, enabled);
  }

  /**
   * Posted to the worker like the other setters, so the change is not visible to an immediate
   * isSlotEnabled call.
   */
  public void setSlotEnabled(final String adType, final String placement, final boolean enabled) {
    workerHandler.post(
        () -> {
          setPlacementEnabledInternal(adType, placement, enabled);
        });
  }

  public void setUserId(String userId) {
    LogTool.i("tortanix: AdManager ->", "setUserId: " + userId);

    ZenRuntimeProperties.setUserId(userId);
  }

  public void shareLog(Activity context) {
    LogTool.shareLog(context);
  }

  public void showAppOpen(String placement, String customParams) {
    showAppOpenWithTimeout(placement, customParams, 0, null);
  }

  public void showAppOpen(String placement, String customParams, Activity activity) {
    showAppOpenWithTimeout(placement, customParams, 0, activity);
  }

  public void showAppOpenWithTimeout(String placement, String customParams, float timeout) {
    showAppOpenWithTimeout(placement, customParams, timeout, null);
  }

  /**
   * A zero timeout shows at once; any other value polls every 200 ms until an app-open ad is
   * cached, the timeout runs out or the app goes inactive. The timeout is in seconds and capped at
   * 10, e.g. 15 becomes 10, which allows about 50 polls over 10,000 ms.
   */
  public void showAppOpenWithTimeout(
      final String placement, final String customParams, final float timeout, Activity activity) {
    // Read on the caller's thread; the flag is set true only inside the first polling round, so a
    // second call made before that round runs is not rejected here.
    if (appOpenShowing) {
      LogTool.e(
          "tortanix: AdManager ->",
          "Last app open ad is still trying to show... this showAppOpenWithTimeout invoke will be ignored.");
      return;
    }

    // the timeout is measured from this call, across all polling rounds
    final long timeNow = Calendar.getInstance().getTimeInMillis();
    // Each request polls on its own handler, since another request may clear the field.
    final Handler handler = new Handler(ZenApp.INSTANCE.getSDKLooper());
    appOpenHandler = handler;
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            // Checked on every round, so a request made before initSdk finishes fails at once
            // instead of waiting.
            if (!initialized) {
              LogTool.e(
                  "tortanix: AdManager ->",
                  "showAppOpenWithTimeout failed, AdManager is not yet initialized.");
              return;
            }

            // Shares the 2-second window with showAdInternal; the next check repeats it on the
            // worker before the ad is shown.
            if (isRequestTooFrequent()) {
              LogTool.e(
                  "tortanix: AdManager ->",
                  "Request show ad too frequently, 2s interval. Try again later.");

              new AdTracker("appOpen_show")
                  .addProperty("result", false)
                  .addProperty("slot", placement)
                  .addProperty("reason", "Request show too frequently.")
                  .send();
              appOpenShowing = false;
              return;
            }

            // Clamps only the upper end; a negative value is not zero, so it takes the polling
            // branch and fails the elapsed-time test on the first round, clearing the flags
            // without showing.
            float timeoutInSeconds = timeout;
            if (timeoutInSeconds > 10) {
              timeoutInSeconds = 10;
            }
            // Exact float comparison against the default 0 passed by the showAppOpen overloads.
            if (timeoutInSeconds == 0.0F) {
              showAdOnWorker("appOpen", placement, customParams, activity);
            } else {
              LogTool.v(
                  "tortanix: AdManager ->",
                  "App open ad try showing loop: "
                      + (Calendar.getInstance().getTimeInMillis() - lastShowTime)
                      + ", lastTryToShowTime : "
                      + lastShowTime);

              // Set before any outcome of the round, so it stays true across the delayed re-posts
              // until one of the branches below clears it.
              appOpenShowing = true;
              // Measured from the original call, e.g. with timeout 2.5 the limit is 2,500 ms, and
              // a round at 2,600 ms stops polling.
              long timeInMsPassed = Calendar.getInstance().getTimeInMillis() - timeNow;
              if (timeInMsPassed < timeoutInSeconds * 1000 && appActive) {
                // Both the type switch and a cached ad for the placement are required before the
                // show is handed to the worker.
                if (isAdTypeEnabled("appOpen") && AdManager.getInstance().hasAppOpen(placement)) {
                  showAdOnWorker("appOpen", placement, customParams, activity);
                  appOpenHandler = null;
                  appOpenShowing = false;
                } else {
                  // Re-posts the same runnable on this request's own handler after 200 ms, keeping
                  // timeNow and the other captured values.
                  handler.postDelayed(this, 200);
                }
              } else {
                // Timed out or app backgrounded: the request ends silently with no show and no
                // failure callback.
                appOpenHandler = null;
                appOpenShowing = false;
              }
            }
          }
        });
  }

  /**
   * Defaults to position 0 and the first activity seen, not the current top activity.
   */
  public void showBanner() {
    showBanner(0, getActivity());
  }

  public void showBanner(int pos) {
    showBanner(pos, getActivity());
  }

  public void showBanner(int pos, Activity activity) {
    workerHandler.post(
        () -> {
          showBannerInternal(pos, activity);
        });
  }

  /**
   * Runs directly on the UI thread without passing through the worker; does nothing before init or
   * with a null activity.
   */
  public void showBlockPartner(final Activity activity) {
    if (!initialized || activity == null) {
      LogTool.e(
          "tortanix: AdManager ->", "showBlockPartner failed, should call init first");
      return;
    }

    activity.runOnUiThread(
        () -> startActivitySafely(activity, new Intent(activity, BlockPartnerActivity.class)));
  }

  public void showCrossPromoteAd() {
    workerHandler.post(
        () -> {
          CrossPromoteManager.getInstance().showCrossPromoteAd();
        });
  }

  /**
   * Hops to the worker and then to the UI thread; unlike showBlockPartner it does not check
   * initialized.
   */
  @Override
  public void showDebugView(Activity activity) {
    workerHandler.post(
        () ->
            activity.runOnUiThread(
                () -> startActivitySafely(activity, new Intent(activity, ZenAdDebugActivity.class))));
  }

  public void showInterstitial(String placement, String customParams) {
    showAdOnWorker("interstitial", placement, customParams, null);
  }

  public void showInterstitial(String placement, String customParams, Activity activity) {
    showAdOnWorker("interstitial", placement, customParams, activity);
  }

  public void showRewardedVideo(String placement, String customParams) {
    showAdOnWorker("rewardedVideo", placement, customParams, null);
  }

  public void showRewardedVideo(String placement, String customParams, Activity activity) {
    showAdOnWorker("rewardedVideo", placement, customParams, activity);
  }

  /**
   * Only app open is cached here; the other types are left to the ad timer.
   */
  public void startAdOperation() {
    workerHandler.post(
        new Runnable() {
          @Override
          public void run() {
            if (appOpenManager != null && appOpenManager.isEnabled()) {
              appOpenManager.cache();
            }
          }
        });
  }

  /**
   * Each call starts its own endless loop on a new handler; it is started once from
   * initOnMainActivity, after the delay returned by initAdManagers.
   */
  public void startAdTimer() {
    final Handler timerHandler = new Handler(ZenApp.INSTANCE.getSDKLooper());
    timerHandler.post(
        new Runnable() {
          @Override
          public void run() {
            // While inactive the loop keeps re-posting every 5,000 ms, so it resumes without being
            // restarted once appActive becomes true.
            if (!appActive) {
              if (timerRunning) {
                timerRunning = false;
                new AdTracker("ad_timer_stopped").send();
              }
              LogTool.e("tortanix: AdManager ->", "Timer is stopped.");

              timerHandler.postDelayed(this, timerIntervalMs);
              return;
            }

            // Sends "ad_timer_start" on each inactive-to-active transition, and on the very first
            // pass.
            if (!timerRunning) {
              timerRunning = true;
              AdTracker tracker = new AdTracker("ad_timer_start");
              if (!timerReported) {
                timerReported = true;
                tracker.addProperty("result", true);
              }
              tracker.send();
            }

            // Null checks keep the loop harmless if it runs before initSdk has created the
            // managers.
            if (appOpenManager != null) {
              appOpenManager.checkCacheWithTimer();
            }

            if (interstitialManager != null) {
              interstitialManager.checkCacheWithTimer();
            }

            if (rewardedVideoManager != null) {
              rewardedVideoManager.checkCacheWithTimer();
            }

            if (bannerManager != null) {
              bannerManager.cache();
            }

            // Scheduled background tasks run on the same 5-second beat as the cache checks.
            AdBackgroundWorker.getInstance().runScheduledTasks();

            timerHandler.postDelayed(this, timerIntervalMs);
          }
        });
  }

  /**
   * Collects config and partner problems into one result object passed to both validators.
   */
  @Override
  public ZenModuleValidationResult validateModule() {
    ZenModuleValidationResult result = new ZenModuleValidationResult();

    AdConfigManager configManager = AdConfigManager.getInstance();
    configManager.validateModule(result);
    partnerManager.validateModule(result);

    return result;
  }

  /**
   * Runs on the worker, so the flag and the app-open cache request happen in the same task.
   */
  private void markAppActive() {
    appActive = true;
    startAdOperation();
  }

  private void addAdListenerInternal(String adType, final AdListener adListener) {
    AdPlacementManager placementManager = placementManagers.get(adType);

    if (placementManager == null) {
      LogTool.e(
          "tortanix: AdManager ->",
          "Add ad listener failed, " + adType + "Manager is null, should call init first.");
      return;
    }

    placementManager.addAdListener(adListener);
  }

  private void removeAdListenerInternal(String adType, final AdListener listener) {
    AdPlacementManager placementManager = placementManagers.get(adType);

    if (placementManager == null) {
      LogTool.e(
          "tortanix: AdManager ->",
          "Remove ad listener failed, " + adType + "Manager is null, should call init first.");
      return;
    }

    placementManager.removeAdListener(listener);
  }

  private void markAppInactive() {
    appActive = false;
  }

  /**
   * Tries the alternative provider class by reflection and keeps the standard provider if it is
   * missing or cannot be created.
   */
  public final void initStorageProvider() {
    try {
      storageProvider =
          (SharedPreferencesProvider)
              Class.forName("com.velsavan.core.storage.SharedPreferencesProviderMMKV")
                  .newInstance();

      LogTool.i("tortanix: AdManager ->", "setupStorageProvider ");

    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException ex) {
      LogTool.d(
          "tortanix: AdManager ->",
          "setupStorageProvider, create class instance failed: %s, use standard storage.",
          "com.velsavan.core.storage.SharedPreferencesProviderMMKV");
    }
  }

  /**
   * Runs on the worker after application creation: config first, then the type managers that read
   * it, then tracking, and only then is initialized set.
   */
  private void initSdk(Application application) {
    LogTool.i(
        "tortanix: AdManager ->",
        "Init ZenAd... "
            + "Version : " + ZenApp.getSdkVersion()
            + ", osVersion: " + Build.VERSION.SDK_INT
            + ", device: " + Build.DEVICE
            + ", isProduction : " + ZenApp.INSTANCE.isProduction()
            + ", advertisingId : " + TKManager.getInstance().getAdvertisingId()
            + ", isLimitedAdTrackingEnabled: "
            + TKManager.getInstance().getIsLimitAdTrackingEnabled()
            + ", in channel: " + getChannel()
    );

    // Must precede the banner manager's construction below, which receives these settings.
    this.localSettings = application.getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE);
    // Registered before config init and manager creation, so both can create partner instances
    // through it.
    AdInstanceCreator.setInstanceCreator(partnerManager);

    // 1. Init ad config
    LogTool.d("tortanix: AdManager ->", "Ad Config manager init...");
    AdConfigManager adConfigManager = AdConfigManager.getInstance();
    adConfigManager.init(application);

    // 2. Create ad type manager
    LogTool.d("tortanix: AdManager ->", "create ad type managers...");

    // The three typed managers take the application; the banner manager takes the local settings
    // opened above.
    appOpenManager = new AppOpenManager(application);
    interstitialManager = new AdInterstitialManager(application);
    rewardedVideoManager = new AdRewardedVideoManager(application);
    bannerManager = new AdBannerManager(localSettings);

    // These keys are the adType strings every public method uses; a type string not listed here
    // always hits the "manager is null" branches.
    placementManagers.put("appOpen", appOpenManager);
    placementManagers.put("interstitial", interstitialManager);
    placementManagers.put("rewardedVideo", rewardedVideoManager);
    placementManagers.put("banner", bannerManager);

    LogTool.d("tortanix: AdManager ->", "Ad managers all registered.");

    // 3. Init track providers
    registerTrackingProviders(adConfigManager.getTrackingProviders());

    // Registered here regardless of what the configured list contains.
    TKManager.getInstance().registerProvider(new TKProviderAdsHTTP());

    // 4. Init supported ads partners
    LogTool.d("tortanix: AdManager ->", "Register all ad partners...");

    // 5. Complete
    initialized = true;

    LogTool.i(
        "tortanix: AdManager ->",
        "AdManager init done.");
  }

  /**
   * Runs on the worker. Each failure path reports differently: before init and with an unknown
   * type it sends a "<type>_show" tracking event with result=false, while throttling notifies the
   * placement manager's show-failed path instead.
   */
  private void showAdInternal(
      String adType, String placement, String customParams, Activity activity) {
    if (!initialized) {
      LogTool.e(
          "tortanix: AdManager ->", "show_" + adType + " failed, should call init first.");

      new AdTracker(adType + "_show")
          .addProperty("result", false)
          .addProperty("adType", adType)
          .addProperty("slot", placement)
          .addProperty("customParams", customParams)
          .addProperty("reason", "show_" + adType + " failed, should call init first.")
          .send();

      return;
    }

    AdPlacementManager adPlacementManagerType = placementManagers.get(adType);
    if (adPlacementManagerType == null) {
      LogTool.e(
          "tortanix: AdManager ->",
          "show_"
              + adType
              + " failed, "
              + adType
              + "Manager is null, should call init first.");

      new AdTracker(adType + "_show")
          .addProperty("result", false)
          .addProperty("adType", adType)
          .addProperty("slot", placement)
          .addProperty("customParams", customParams)
          .addProperty("reason", adType + "Manager is null, should call init first.")
          .send();

      return;
    }

    // Example: lastShowTime 10,000 and now 11,500 gives 1,500 ms, under 2,000, so the show is
    // refused.
    if (isRequestTooFrequent()) {
      LogTool.e("tortanix: AdManager ->", "Request show ad too frequently, 2s interval. Try again later.");
      adPlacementManagerType.notifyAdShowFailed(
          placement, null, "request ad show too frequently", customParams, activity);
      return;
    }

    // Stamped only when a show is actually handed over, so refused requests do not extend the
    // throttle window.
    lastShowTime = Calendar.getInstance().getTimeInMillis();
    adPlacementManagerType.show(placement, customParams, activity);
  }

  /**
   * Requires init and a non-null registered type; each failure only logs.
   */
  private void setAdTypeEnabledInternal(String adType, boolean enabled) {
    if (!initialized) {
      LogTool.e("tortanix: AdManager ->", "setAdTypeEnabled failed, should call init first.");
      return;
    }

    if (adType == null) {
      LogTool.e("tortanix: AdManager ->", "setAdTypeEnabled failed, invalid input adType.");
      return;
    }

    AdPlacementManager placementManager = placementManagers.get(adType);

    if (placementManager == null) {
      LogTool.e(
          "tortanix: AdManager ->", "setAdTypeEnabled failed, can not find adType manager for " + adType);
      return;
    }

    if (enabled) {
      // reload init all partners
      partnerManager.initManager(ZenApp.INSTANCE.getApplication());
      initAdManagers(AdConfigManager.getInstance());
      LogTool.d(
          "tortanix: AdManager ->",
          "setAdTypeEnabled: %s %s, initManager",
          adType, Boolean.toString(enabled));
    }

    // Applied after any reinitialisation above, so the managers are rebuilt before the type is
    // switched on.
    placementManager.setEnabled(enabled);
  }

  private void setPlacementEnabledInternal(String adType, String placement, boolean enabled) {
    AdPlacementManager placementManager = placementManagers.get(adType);

    if (placementManager == null) {
      LogTool.e(
          "tortanix: AdManager ->",
          "Set ad enabled failed "
              + adType
              + " : "
              + placement
              + ", no valid manager exist, should call init first.");
      return;
    }

    placementManager.setPlacementEnabled(placement, enabled);
  }

  /**
   * Runs on the worker; the banner enable request is itself posted, so it runs after the
   * showBanner call below.
   */
  private void showBannerInternal(int pos, Activity activity) {
    if (bannerManager == null) {
      LogTool.e(
          "tortanix: AdManager ->", "showBanner failed, mBannerManager is null, should call init first");
      return;
    }

    setAdTypeEnabled("banner", true);

    bannerManager.showBanner(pos, activity);
    LogTool.d("tortanix: AdManager ->", "showBanner: %d", pos);
  }

  /**
   * Unlike showBannerInternal, this also requires initialized, not just an existing banner
   * manager.
   */
  private void hideBannerInternal() {
    if (!initialized || bannerManager == null) {
      LogTool.e("tortanix: AdManager ->", "hideBanner failed, should call init first");
      return;
    }

    bannerManager.hideBanner();
    LogTool.d("tortanix: AdManager ->", "hideBanner");
  }

  /**
   * Runs on the worker once, from the first activity, and times itself for the closing log.
   */
  private void initOnMainActivity(Activity activity) {
    LogTool.d("tortanix: AdManager ->", "initOnMainActivityCreated: %s", activity);
    long startTime = System.currentTimeMillis();

    // Partners are set up before any ad manager init that may need them.
    partnerManager.initManager(application);
    CrossPromoteManager.getInstance().init(activity);

    long adLoadingDelay = 0;

    // Skips ad-manager init when no type is enabled, leaving the timer delay at 0.
    if (isAdEnabled()) {
      adLoadingDelay = initAdManagers(AdConfigManager.getInstance());
    }

    // Delays the timer by the app-open head start, e.g. 10,000 ms, so cache checks for the other
    // types begin after their delayed init.
    workerHandler.postDelayed(this::startAdTimer, adLoadingDelay);

    LogTool.i(
        "tortanix: AdManager ->",
        "AdManager init succeed in channel: %s isProduction: %s time used: %d ms",
        getChannel(), String.valueOf(isProduction()), System.currentTimeMillis() - startTime);
  }

  /**
   * Maps configured provider names to class names; names not in the map are skipped, and
   * reflection failures are printed and skipped without stopping the loop.
   */
  public void registerTrackingProviders(List<String> providerStringList) {
    Map<String, String> providerStringMaps = new HashMap<>();
    providerStringMaps.put("adsHTTP", "com.velsavan.ad.tracking.TKProviderAdsHTTP");

    for (String providerString : providerStringList) {
      if (!providerStringMaps.containsKey(providerString)) {
        continue;
      }

      String providerClassName = providerStringMaps.get(providerString);

      // Creates the provider reflectively, so a class lacking an accessible no-arg constructor, or
      // not a TKProvider, lands in the catch below.
      try {
        Class<?> providerClass = Class.forName(providerClassName);
        TKProvider provider = (TKProvider) providerClass.newInstance();

        TKManager.getInstance().registerProvider(provider);

      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Inits every type manager and returns how long interstitial and rewarded video init were
   * deferred: 10,000 ms when app open init succeeds with placements and is enabled, else 0. Banner
   * always starts with no delay.
   */
  public final long initAdManagers(AdConfigManager adConfigManager) {
    long appOpenInitDelay = 0;

    // while an enabled, non-empty app open manager is active, interstitial and
    // rewardedVideo init is delayed so the app open ad is cached first.
    if (appOpenManager.init(adConfigManager, 0) && !appOpenManager.isEmpty()) {
      // The delay needs all three conditions; a disabled or empty app-open manager leaves the
      // other types at 0.
      if (appOpenManager.isEnabled()) {
        appOpenInitDelay = 10000;
      }
    }

    interstitialManager.init(adConfigManager, appOpenInitDelay);
    rewardedVideoManager.init(adConfigManager, appOpenInitDelay);

    bannerManager.init(adConfigManager, 0);

    return appOpenInitDelay;
  }

  /**
   * True when the last handed-over show was under 2,000 ms ago. A lastShowTime in the future, e.g.
   * after the clock is set back, is reset to 0 first so the check passes instead of blocking until
   * the clock catches up.
   */
  public final boolean isRequestTooFrequent() {
    if (lastShowTime > Calendar.getInstance().getTimeInMillis()) {
      lastShowTime = 0;
    }

    long timeInMsPassed = Calendar.getInstance().getTimeInMillis() - lastShowTime;
    return timeInMsPassed < 2000;
  }

  /**
   * Posts the show to the worker so the init check, throttle and lastShowTime update all run on
   * the worker's queue.
   */
  public final void showAdOnWorker(
      final String adType, final String placement, final String customParams, Activity activity) {
    workerHandler.post(
        () -> {
          showAdInternal(adType, placement, customParams, activity);
        });
  }

  // logs the call through SafeDK, then starts the activity if an intent is given
  public static void startActivitySafely(Activity activity, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
    // The log line is written even when the intent is null; only the launch is skipped.
    if (intent == null) {
      return;
    }
    activity.startActivity(intent);
  }
}
