/*
 * Holds the SDK's ad configuration in one shared instance and turns a JSON config into partners,
 * tracking providers, per-type ad categories, banner placements and A/B info. init registers for
 * EventBus events, loads a config from the stored preference, then the module config, then an
 * asset file, and applies it through initWithConfig. Newer configs come from a sticky
 * SdkConfigLoadedEvent or from a server request made once per launch. Both paths save the config
 * to SharedPreferences and go through applyOtaConfig, which re-initialises everything before ads
 * are enabled and afterwards only refreshes types that are not yet initialised or enabled. Network
 * work and event handling are posted to AdManager's worker handler.
 */
package com.velsavan.ad.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.Configs;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.banner.BannerHeightMode;
import com.velsavan.ad.manager.loader.AdConfigLoader;
import com.velsavan.ad.manager.loader.AdConfigLoaderByInfo;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.ad.model.po.AdCategory;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.AdPlacement;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.core.config.ZenConfigManager;
import com.velsavan.core.config.loader.ZenConfigLoaderBase;
import com.velsavan.core.message.SdkConfigLoadedEvent;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.util.StringUtil;
import com.velsavan.core.util.adid.AdvertisingIdClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Stores the ad config globally.
 */
public class AdConfigManager {

  private static final String TAG = "tortanix: AdConfigManager ->";

  /**
   * Created eagerly and returned by getInstance; all fields are public and mutable, and saveConfig
   * is the only synchronized method here.
   */
  public static final AdConfigManager instance = new AdConfigManager();

  /**
   * Set by init and passed to saveConfig by the config-loaded handlers; it stays null until init
   * runs.
   */
  public Context context;

  /**
   * Replaced as a whole by initPartners, never merged; initWithConfig stops early when it ends up
   * null or empty.
   */
  public List<AdPartner> adPartners = new ArrayList<>();
  /**
   * Only ever added to by initAdCategories and never cleared, so suppliers from an earlier appOpen
   * config stay after a re-init.
   */
  public Set<String> appOpenSuppliers = new HashSet<>();

  // 各广告类型配置: key - adType, banner special, banner - "banner", interstitial - "interstitial"
  public Map<String, AdCategory> adCategories = new HashMap<>();
  //废弃bannerv1，使用v2
  public Map<String, AdPlacement> banner2Placements = new HashMap<>();

  //监测服务商
  public List<String> trackingProviders = new ArrayList<String>() {{
    // Default list used until a config is applied; initTrackingProviders restores this same single
    // entry when the config has no trackers array.
    add("adsHTTP");
  }};

  //是否全宽度显示 Banner
  public boolean bannerFullWidth = false;
  //Banner 模版高度显示模式
  public BannerHeightMode bannerHeightMode = BannerHeightMode.Banner42Mode;

  //算法版本信息
  public int abtestVersion = -1;
  /**
   * The values -1 and empty mean not yet set; assignAdditionalInfo overwrites each one only when
   * its key parses.
   */
  public int adgroupId = -1;
  public String adgroupName = "";

  //本次启动是否已请求过服务端广告配置
  public boolean configRequested = false;

  /**
   * 将广告服务商 JSON 列表转换为 AdPartner 列表
   * @param jsonArray 广告服务商列表
   */
  public static List<AdPartner> convertAdPartners(JsonArray jsonArray) {
    // The TypeToken keeps the generic element type, so an array like [{...},{...}] becomes a list
    // of two AdPartner objects rather than raw maps.
    Gson gson = new Gson();
    Type collectionType = new TypeToken<ArrayList<AdPartner>>() {
    }.getType();

    return gson.fromJson(jsonArray, collectionType);
  }

  public static AdConfigManager getInstance() {
    return instance;
  }

  /**
   * Synchronized so that concurrent callers finish one edit before the next starts; apply writes
   * to disk asynchronously, so a read straight after may still see the old value in memory only.
   */
  public final synchronized void saveConfig(Context context, String config) {
    SharedPreferences.Editor edit = getAdPreferences().edit();
    // Returns without saving when no editor is available.
    if (edit == null) {
      return;
    }
    // The app and SDK versions are written next to the config string; only the config key is read
    // back in this class.
    edit.putString("com.zenad.store.appversion", getAppVersion(context));
    edit.putString("com.zenad.store.sdkversion", ZenApp.getSdkVersion());
    edit.putString("com.zenad.store.config", config);
    edit.apply();
  }

  /**
   * Falls back to an empty string when the version lookup throws, so the stored app version is
   * empty in that case.
   */
  public final String getAppVersion(Context context) {
    try {
      return ZenApp.INSTANCE.getAppVersion();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  public final String getStoredConfig(Context context) {
    SharedPreferences store = getAdPreferences();
    // The empty default makes loadAdConfig's TextUtils.isEmpty check fail and move on to the next
    // source.
    return store.getString("com.zenad.store.config", "");
  }

  /**
   * Requests the ad config from the server now if a valid adjust id exists, and again after 20 seconds.
   */
  public void checkAndGetAdConfigFromServer() {
    // 1. check whether “com.velsavan.get.config.disabled” is set to true in manifest first.
    if (ZenConfigManager.getInstance().getDisableLoadConfigFromServer()) {
      LogTool.e(TAG, "Skip checkAndGetAdConfigFromServer because of manifest.xml setting: com.velsavan.get.config.disabled is true.");
      return;
    }
    // 2. check the config request is called previously.
    if (configRequested) {
      return;
    }
    //3.first check valid adjust id from AdManager
    String adjustId = AdManager.getInstance().getAdjustId();
    // An immediate request is made only when the adjust id is non-empty, but the delayed retry
    // below is scheduled either way; requestConfigFromServer's configRequested flag makes
    // whichever call comes second return early.
    if (adjustId != null && adjustId.length() > 0) {
      LogTool.e(TAG, "Valid adjustId: " + adjustId + " make ad config request now!");
      requestConfigFromServer(AdManager.getInstance().getActivity());
    }
    //4.retry the request after 20 seconds.
    AdManager.getInstance().getAdWorkerHandler().postDelayed(this::requestConfigAfterDelay, 20000L);
  }

  /**
   * 初始化广告配置
   *
   * @param adConfig 广告配置对象
   */
  public void initAdCategories(JsonObject adConfig) {

    // Banner config is handled separately by initBanner, so only these three types are parsed as
    // categories.
    List<String> adTypes = Arrays.asList("interstitial", "rewardedVideo", "appOpen");

    for (String adType : adTypes) {
      // Missing or non-object entries are skipped, so that type keeps whatever category an earlier
      // config loaded.
      if(!adConfig.has(adType) || !adConfig.get(adType).isJsonObject()) continue;
      loadAdCategory(adConfig, adType);
    }

    // Gathers the partner name of every adunit in every group of every appOpen placement; the set
    // removes duplicates.
    AdCategory adCategory = adCategories.get("appOpen");
    if(adCategory != null) {
      for(AdPlacement placement : adCategory.placements) {
        for(Map.Entry<String, AdunitGroup> entry : placement.adunitGroup.entrySet()) {
          for(Adunit adunit : entry.getValue().adunits) {
            appOpenSuppliers.add(adunit.partner);
          }
        }
      }
      com.velsavan.core.LogTool.d(TAG, "AdConfigManager initAdCategories, appOpenSupplierSet: " + StringUtil.join(", ", appOpenSuppliers));
    }
  }

  public final void initBannerV2(JsonObject adConfig) {
    try {
      // Returns before touching any banner field, so earlier placements and modes stay as they
      // were.
      if (!adConfig.has("banner2") || !adConfig.get("banner2").isJsonObject()) {
        LogTool.e(TAG, "initBannerV2, config does not contain banner2 field, or banner2 is invalid.");
        return;
      }
      JsonObject banner2 = adConfig.getAsJsonObject("banner2");
      if (!banner2.has("placements")) {
        LogTool.e(TAG, "initBannerV2, banner2 field invalid, does not contain placements field.");
        return;
      }
      Gson gson = new Gson();
      // getAsJsonArray throws if placements is not an array; the catch at the end logs it.
      JsonArray dataList = banner2.getAsJsonArray("placements");

      for (int i = 0; i < dataList.size(); i++) {
        AdPlacement placement = gson.fromJson(dataList.get(i), AdPlacement.class);
        // Keyed by slot, so a later placement with the same slot replaces an earlier one; the map
        // is never cleared, so slots from older configs remain.
        banner2Placements.put(placement.slot, placement);
        LogTool.e(TAG, "Placement: " + placement);
      }
      //解析全宽度显示模式
      if (banner2.has("isFullWidth")) {
        this.bannerFullWidth = adConfig.getAsJsonObject("banner2").get("isFullWidth").getAsBoolean();
      }
      //解析标准高度模式
      if (banner2.has("bannerHeightMode")) {
        // bannerHeightMode wins over isStandardHeight; for example {"isStandardHeight":true} gives
        // BannerStandardMode and a config with neither key falls back to Banner42Mode.
        bannerHeightMode = BannerHeightMode.valueFrom(banner2.get("bannerHeightMode").getAsInt());

      } else if (banner2.has("isStandardHeight")) {
        if (banner2.get("isStandardHeight").getAsBoolean()) {
          bannerHeightMode = BannerHeightMode.BannerStandardMode;
        } else {
          bannerHeightMode = BannerHeightMode.Banner42Mode;

        }
      } else {
        bannerHeightMode = BannerHeightMode.Banner42Mode;

      }
      com.velsavan.core.LogTool.i(TAG, "BannerV2 : isBannerFullWidth: " + bannerFullWidth + " bannerHeightMode:" + bannerHeightMode.getDescription());
    } catch (Exception e) {
      // Fields assigned before the exception keep their new values, so a failure can leave a
      // partly updated banner config.
      e.printStackTrace();
      LogTool.e(TAG, "Parse banner2 field from config json failed.");
    }
  }

  /**
   * 初始化广告服务商列表
   */
  public final void initPartners(JsonObject adConfig) {
    try {
      // A config without partners keeps the previous list.
      if (!adConfig.has("partners")) return;
      this.adPartners = convertAdPartners(adConfig.getAsJsonArray("partners"));
      com.velsavan.core.LogTool.d(TAG, "AdConfigManager initPartners done.");
    } catch (Exception e) {
      e.printStackTrace();
      LogTool.e(TAG, "Parse partners config failed.");
    }
  }

  /**
   * init trackingProvider from received config json
   */
  public final void initTrackingProviders(JsonObject config)
  {
    try {
      // A trackers value that is not an array falls through to the default list.
      if (config.has("trackers") && config.get("trackers").isJsonArray()) {
        JsonArray trackers = config.get("trackers").getAsJsonArray();
        // The new list is assigned before it is filled, so an element that is not a string throws
        // and leaves a partly filled list in place.
        this.trackingProviders = new ArrayList<>();
        for (int i = 0; i < trackers.size(); i++) {
          this.trackingProviders.add(trackers.get(i).getAsString());
        }
      } else {
        //init default tracking provider
        this.trackingProviders = new ArrayList<String>() {{
          add("adsHTTP");
        }};
      }
      com.velsavan.core.LogTool.d(TAG, "AdConfigManager initTrackingProvider done.");
    } catch (Exception e) {
      e.printStackTrace();
      LogTool.e("tortanix", "Failed to init tracking provider.");
    }
  }

  /**
   * 获取广告版本
   *
   * @return 广告版本
   */
  public int getAbtestVersion() {
    return abtestVersion;
  }

  public AdCategory getAdCategoryByAdType(String adType) {
    return adCategories.get(adType);
  }

  /**
   * Get ad config from server with specific ad config id and version.
   *
   * @param param input params for ad config api
   * @param loadingListener listener to get the loaded ad config
   */
  public void getAdConfigByConfigInfo(AdConfigListLoader.ConfigInfo param, ZenConfigLoaderBase.OnConfigLoadedListener loadingListener) {
    // The server call runs on AdManager's worker handler rather than on the caller's thread.
    AdManager.getInstance().getAdWorkerHandler().post(() -> loadConfigByInfo(param, loadingListener));
  }

  /**
   * Get ad config from server with device google id.
   *
   * @param loadingListener listener to get the loaded ad config
   */
  public void getAdConfigByDeviceInfo(ZenConfigLoaderBase.OnConfigLoadedListener loadingListener) {
    AdManager.getInstance().getAdWorkerHandler().post(() -> {
      // Stays empty if the advertising id lookup throws, and the request is still sent with that
      // empty value.
      String advertisingId = "";
      try {
        advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(AdManager.getInstance().getContext()).getId();
      } catch (Exception e) {
        LogTool.e(TAG, "Get advertisingId exception : " + e.getLocalizedMessage());
      }
      AdConfigLoader.AdConfigParamBuilder paramBuilder = new AdConfigLoader.AdConfigParamBuilder(AdManager.getInstance().getContext());
      JsonObject param = paramBuilder.setChannel(AdManager.getInstance().getChannel()).setAdjustId(AdManager.getInstance().getAdjustId()).setUserId(AdManager.getInstance().getUserId()).setAdvertisingId(
              advertisingId).build();

      AdConfigLoader loader = new AdConfigLoader(Configs.INSTANCE.getAdConfigApiUrl());
      // The loader's callback is posted back to the worker handler, so the listener always runs on
      // that thread.
      loader.loadConfig(param, (success, config, errorMessage) -> AdManager.getInstance().getAdWorkerHandler().post(() -> {
        if (loadingListener != null) {
          loadingListener.onConfigLoaded(success, config, errorMessage);
        }
      }));
    });
  }

  /**
   * 获取广告网络平台的配置
   *
   * @return AdPartner 列表
   */
  public List<AdPartner> getAdPartnerList() {
    return adPartners;
  }

  /**
   * 获取广告配置
   *
   * @return 广告配置 Preferences
   */
  public SharedPreferences getAdPreferences() {
    return AdManager.getInstance().getSharedPreferences("zad_local_setting");
  }

  /**
   * 获取广告组ID
   *
   * @return 广告组ID
   */
  public int getAdgroupId() {
    return adgroupId;
  }

  /**
   * 获取广告组名称
   *
   * @return 广告组名称
   */
  public String getAdgroupName() {
    return adgroupName;
  }

  public Set<String> getAppOpenSupplierSet() {
    return appOpenSuppliers;
  }

  public Map<String, AdPlacement> getBanner2Map() {
    return banner2Placements;
  }

  public BannerHeightMode getBannerHeightMode() {
    return bannerHeightMode;
  }

  /**
   * get the first mediation provider set on a partner, "zenjoy" if none is set, "max" on error.
   */
  public String getMediationProvider() {
    // Returns the first non-null provider in list order; for example, partners with providers
    // null, "x", "y" give "x".
    try {
      //获取当前设置为中介的广告网络
      List<AdPartner> partners = getAdPartnerList();
      for (AdPartner partner : partners) {
        String mediationProvider = partner.getMediationProvider();
        if (mediationProvider != null) {
          return mediationProvider;
        }
      }
      // Fallback used when the list is empty or no partner sets a provider.
      return "zenjoy";
    } catch (Exception e) {
      LogTool.e(TAG, "getMediationProvider failed with error: " + e.getMessage());
    }
    // 出错时返回 max
    return "max";
  }

  public String getMediationProviderPartner() {
    //获取当前设置为中介的广告网络
    List<AdPartner> partners = getAdPartnerList();
    for (AdPartner partner : partners) {
      // Banned partners are skipped, and the partner's name is returned rather than its provider
      // value; empty means none qualifies.
      if (!partner.banned && partner.useAsMediationProvider) {
        return partner.name;
      }
    }
    return "";
  }

  /**
   * return tracking provider from config file
   */
  public List<String> getTrackingProviders() {
    return trackingProviders;
  }

  /**
   * 根据配置更新广告配置
   * 使用场景：OTA下发时,仅更新未runtime init过的类型广告。
   * @param adConfig config object
   */
  public void updateWithConfig(JsonObject adConfig) {
    try {
      //1.update partner info
      boolean hadUpdated = false;
      // Partners are replaced only while ads are not enabled, so running ads keep the partner list
      // they started with.
      if (!AdManager.getInstance().isAdEnabled()) {
        initPartners(adConfig);
        hadUpdated = true;
      }
      //2.update ad category
      List<String> adTypes = Arrays.asList("interstitial", "rewardedVideo", "appOpen");
      for (String adType : adTypes) {
        // A type is reloaded only if it is neither initialised nor enabled; for example, if
        // interstitial is already enabled, its category is kept and only the other types are
        // replaced.
        if (!AdManager.getInstance().isAdTypeInitialized(adType) && !AdManager.getInstance().isAdTypeEnabled(adType)) {
          loadAdCategory(adConfig, adType);
          hadUpdated = true;
          com.velsavan.core.LogTool.i(TAG, "updateWithConfig: update " + adType + " config.");
        } else {
          com.velsavan.core.LogTool.i(TAG, "updateWithConfig: skip " + adType + " config.");
        }
      }
      //3.update banner
      if (!AdManager.getInstance().isAdTypeInitialized("banner") && !AdManager.getInstance().isAdTypeEnabled("banner")) {
        initBanner(adConfig);
        hadUpdated = true;
      } else {
        com.velsavan.core.LogTool.i(TAG, "updateWithConfig: skip banner config.");
      }
      // The A/B and adgroup values change only when at least one section was updated, so they stay
      // matched to the config that is actually in use.
      if (hadUpdated) {
        assignAdditionalInfo(adConfig);
      }
    } catch (Exception e) {
      LogTool.e(TAG, "Parse ad config json failed." + e.getLocalizedMessage());
    }
  }

  /**
   * Init ad config manager.
   */
  public void init(Context context) {
    this.context = context;
    // Registering first means a sticky SdkConfigLoadedEvent already posted is delivered right
    // away; its handler posts to the worker thread and may run alongside the load below.
    EventBus.getDefault().register(this);

    // init encryptManager
    try {
      // A failure here is logged and initialisation goes on without it.
      PartnerBanManager.getInstance().init(getAdPreferences());
    } catch (Exception e) {
      LogTool.e(TAG, "Initialize encrypt manager failed with error: " + e.getMessage());
    }
    // load ad config and init ad manager
    JsonObject adConfig = loadAdConfig();

    // Without any config source, every field keeps its default.
    if (adConfig == null) {
      LogTool.e(TAG, "Initialize Ad manager failed with invalid ad config");
      return;
    }
    initWithConfig(adConfig);
    com.velsavan.core.LogTool.i(TAG, "AdConfigManager init finished.");
  }

  public void initWithConfig(JsonObject adConfig) {
    try {
      //1.update partners
      initPartners(adConfig);
      // Stops before trackers, categories, banner and extra info, which then keep their previous
      // values.
      if (adPartners == null || adPartners.isEmpty()) {
        LogTool.e(TAG, "initPartners failed, no ad partner parsed from config.");
        return;
      }
      //2.update tracking providers
      initTrackingProviders(adConfig);
      //3.update ad category
      initAdCategories(adConfig);
      //4.update banner
      initBanner(adConfig);
      //5.update additional info
      assignAdditionalInfo(adConfig);

      com.velsavan.core.LogTool.i(TAG, "initWithConfig, mediationProvider: " + getMediationProviderPartner() + " adgroupName: " + adgroupName + " adgroupId: " + adgroupId);
      //设置完成后回调刷新一次debugview
      EventBus.getDefault().post(new RefreshDebugViewMessage());
    } catch (Exception e) {
      LogTool.e(TAG, "Parse ad config json failed." + e.getLocalizedMessage());
    }
  }

  /**
   * get bannerFullWidth
   */
  public boolean isBannerFullWidth() {
    return bannerFullWidth;
  }

  public JsonObject loadAdConfig() {
    JsonObject adConfig = null;
    // 1.try to load the stored config and decrypt it first
    String config = getStoredConfig(AdManager.getInstance().getActivity());
    if (!TextUtils.isEmpty(config)) {
      // The stored string goes through decryptConfig; a null result moves on to the next source.
      adConfig = ZenConfigManager.decryptConfig(config);
    }

    // 2.try to get module config from Config Manager
    if (adConfig == null) {
      adConfig = ZenConfigManager.getInstance().getConfig(SDKModule.ModuleType.ZENAd);
    }

    // load ad config from "ad_config.json"
    if (adConfig == null) {
      LogTool.e(TAG, "Load ad config from ad_config.json file.");
      // Last fallback; the result may still be null, which callers check.
      adConfig = ZenConfigManager.loadConfigFromFile("ad_config.json");
    }
    return adConfig;
  }

  /**
   * init ad manager with new sdk config received.
   *
   * @param sdkConfigLoadedEvent new sdk config
   */
  @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
  public void onSdkConfigLoaded(SdkConfigLoadedEvent sdkConfigLoadedEvent) {

    // Sticky so that an event posted before registration is still delivered; EventBus calls this
    // on a background thread and the work is re-posted to the worker handler.
    AdManager.getInstance().getAdWorkerHandler().post(() -> handleSdkConfigLoaded(sdkConfigLoadedEvent));
  }

  public void validateModule(ZenModuleValidationResult validationResult) {
    JsonObject adConfig = loadAdConfig();
    // An empty object is reported the same way as a missing one.
    if (adConfig == null || adConfig.size() == 0) {
      validationResult.addIssue("No ad config exists", "failed to get ad config, please check sdk_config.json or ad_config.json in assets folder");
    }
  }

  /**
   * 初始化Banner配置
   *
   * @param adConfig 广告配置对象
   */
  public final void initBanner(JsonObject adConfig) {
    // banner2 takes priority; a config with only the old banner key changes nothing.
    if (adConfig.has("banner2")) {
      initBannerV2(adConfig);
    } else if (adConfig.has("banner")) {
      //已不再支持bannerV1
      LogTool.e(TAG, "No longer support bannerv1, update ad_config.json to banner2 mode.");
    }
    com.velsavan.core.LogTool.d(TAG, "AdConfigManager initAdBanner done.");
  }

  /**
   * 赋值广告配置信息
   *
   * @param adConfig 广告配置对象
   */
  public final void assignAdditionalInfo(JsonObject adConfig) {
    // Each of the three values is parsed on its own, so one bad value does not stop the others
    // from being read.
    if (adConfig.has("abtest_version")) {
      try {
        abtestVersion = adConfig.get("abtest_version").getAsInt();
      } catch (Exception e) {
        LogTool.e(TAG, e.getMessage());
      }
    }
    if (adConfig.has("adgroup_id")) {
      try {
        adgroupId = adConfig.get("adgroup_id").getAsInt();
      } catch (Exception e) {
        LogTool.e(TAG, e.getMessage());
      }
    }
    try {
      // No has check here: a missing adgroup_name makes get return null, the call throws, and the
      // catch keeps the old name.
      adgroupName = adConfig.get("adgroup_name").getAsString();
    } catch (Exception e) {
      LogTool.e(TAG, e.getLocalizedMessage());
    }
    com.velsavan.core.LogTool.d(TAG, "AdConfigManager assignAdConfigAdditionalInfo done.");
  }

  private void handleSdkConfigLoaded(SdkConfigLoadedEvent sdkConfigLoadedEvent) {
    JsonObject config = sdkConfigLoadedEvent.getSdkConfig();
    String moduleKey = SDKModule.getModuleKey(SDKModule.ModuleType.ZENAd);
    if (config != null && config.has(moduleKey)) {
      // getAsJsonObject throws if the module entry is not an object.
      JsonObject adConfig = config.get(moduleKey).getAsJsonObject();
      //Update avaiable for partners
      if (!adConfig.has("partners")) return;
      List<AdPartner> partners = convertAdPartners(adConfig.getAsJsonArray("partners"));
      // Banned status is updated from the new list before saving and applying, so the partner
      // manager sees the change first.
      AdManager.getInstance().getPartnerManager().updatePartnerBannedStatus(partners);

      //save the ota config in local shred prefs
      saveConfig(context, adConfig.toString());
      //apply the latest ota ad config
      applyOtaConfig(adConfig);
    } else {
      // When the SDK config has no ad module entry, the server request path is tried instead.
      checkAndGetAdConfigFromServer();
    }
  }

  public final void applyOtaConfig(JsonObject adConfig) {
    // Before ads are enabled the whole config is applied; afterwards only parts not yet in use are
    // updated.
    if (!AdManager.getInstance().isAdEnabled()) {
      com.velsavan.core.LogTool.i(TAG, "applyOTAAdConfig, ad is not enabled yet, apply new ad config immediately");
      initWithConfig(adConfig);
    } else {
      com.velsavan.core.LogTool.i(TAG, "applyOTAAdConfig, ad is enabled, need to update by checking. (Only update adTypes not yet enabled.)");
      updateWithConfig(adConfig);
    }
  }

  /**
   * Runs 20 seconds after checkAndGetAdConfigFromServer and requests the ad config unless it was already requested.
   */
  private void requestConfigAfterDelay() {
    // Skips the request if the immediate attempt or another caller already made one.
    if (configRequested) {
      LogTool.e(TAG, "after 20 secconds, ad config request has already been called");
      return;
    }
    LogTool.e(TAG, "after 20 secconds, ad config request has already been called");
    // attempt to request config from server.
    requestConfigFromServer(AdManager.getInstance().getActivity());
  }

  /**
   * request ad config from server by deviceId
   * @param context context to get device id.
   */
  public final void requestConfigFromServer(Context context) {
    if (configRequested) {
      LogTool.e(TAG, "already called get ad config from server previously during this launch.");
      return;
    }
    // Set before the asynchronous call, so a failed request is not tried again during this launch.
    configRequested = true;
    getAdConfigByDeviceInfo((success, config, errorMessage) -> {
      try {
        // On failure nothing is saved or applied and the current config stays in effect.
        if (!success || config == null) {
          LogTool.e(TAG, "getAdConfigByDeviceInfo failed : " + errorMessage);
          return;
        }
        //Update avaiable for partners
        List<AdPartner> partners = convertAdPartners(config.getAsJsonArray("partners"));
        AdManager.getInstance().getPartnerManager().updatePartnerBannedStatus(partners);

        //save the ota config in local shred prefs
        saveConfig(context, config.toString());
        //apply the latest ota ad config
        applyOtaConfig(config);
      } catch (Exception e) {
        LogTool.e(TAG, e.getLocalizedMessage());
      }
    });
  }

  public final void loadAdCategory(JsonObject adConfig, String adType) {
    try {
      Gson gson = new Gson();
      // Replaces any existing category for this type; a null parse result, as for a JSON null
      // value, leaves the old entry in place.
      AdCategory adCategory = gson.fromJson(adConfig.get(adType), AdCategory.class);
      if (adCategory != null) {
        adCategories.put(adType, adCategory);
        com.velsavan.core.LogTool.d(TAG, "adconfig for " + adType + " loaded");
      }
    } catch (Exception e) {
      // A parse failure is only printed, so the previous category for this type stays.
      e.printStackTrace();
    }
  }

  /**
   * Load ad config from remote server with specific ad config id and version to get incremental update info.
   *
   * @param param input params
   * @param loadingListener loading result callback
   */
  private void loadConfigByInfo(AdConfigListLoader.ConfigInfo param, ZenConfigLoaderBase.OnConfigLoadedListener loadingListener) {
    try {
      AdConfigLoaderByInfo loader = new AdConfigLoaderByInfo();
      // The result goes to handleConfigLoaded, which saves and applies it before calling the
      // listener.
      loader.loadConfig(param.buildParams(), (success, adConfig, error) -> handleConfigLoaded(loadingListener, success, adConfig, error));
    } catch (Exception e) {
      LogTool.e(TAG, e.getLocalizedMessage());
    }
    // Runs whether or not creating or starting the loader threw.
    ZenApp.INSTANCE.getTimeConsumingFromTortaNixInit("ad_config_loaded");
  }

  private void handleConfigLoaded(ZenConfigLoaderBase.OnConfigLoadedListener loadingListener, boolean success, JsonObject adConfig, String error) {
    // update the global
    if (success && adConfig != null) {
      com.velsavan.core.LogTool.i(TAG, "ad config updated.");
      saveConfig(context, adConfig.toString());
      applyOtaConfig(adConfig);
      if (loadingListener != null) {
        loadingListener.onConfigLoaded(success, adConfig, error);
      }
    } else {
      // The listener still gets the failure values unchanged, and the stored config is left as it
      // was.
      com.velsavan.core.LogTool.e(TAG, "config load failed: %s", error);

      if (loadingListener != null) {
        loadingListener.onConfigLoaded(success, adConfig, error);
      }
    }
  }

}
