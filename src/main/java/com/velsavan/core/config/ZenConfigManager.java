/*
 * Keeps the SDK configuration as a map from module key to JSON object. At init it fills the map
 * from the config stored in shared preferences or, if that is missing, from a bundled
 * sdk_config.json, and either source is decrypted when it carries content, key and crc. After init
 * it may fetch a new config from the server on the handler's thread. The response is saved to
 * preferences for the next launch rather than merged into the live map, and a sticky
 * SdkConfigLoadedEvent reports the result. Flags checked on the handler's thread allow at most one
 * fetch per launch unless a reload is asked for. Debug list items expose the disable flag, a
 * browsable tree of the loaded config and a reload-by-ad-group dialog.
 */
package com.velsavan.core.config;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.LogTool;
import com.velsavan.core.R;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.config.loader.SdkConfigLoader;
import com.velsavan.core.message.SdkChannelUpdatedEvent;
import com.velsavan.core.message.SdkConfigLoadedEvent;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.security.EncryptManager;
import com.velsavan.core.tracking.SDKTracker;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.CheckBoxItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.util.DeviceTool;
import com.velsavan.core.util.FileUtil;
import com.velsavan.core.util.adid.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZenConfigManager {
    public static final String K_LOCAL_STORED_CONFIG = "com.velsavan.store.config";
    public static final String K_LOCAL_STORED_APP_VERSION = "com.velsavan.store.appversion";
    public static final String K_LOCAL_STORED_SDK_VERSION = "com.velsavan.store.sdkversion";
    public static final String AD_CHANNEL_KEY = "com.zenad.channel";
    public static final String K_CONFIG_BASE_PATH = "com.velsavan.config.base.path";
    /**
     * Filled only by loadSdkConfig during init, so a server response fetched later in this process
     * does not change what getConfig or getCoreConfig see.
     */
    private final ConcurrentHashMap<String, JsonObject> sdkConfig = new ConcurrentHashMap<>();
    /**
     * Flag changes and both steps of a fetch are posted here, so the guard checks in
     * checkAndGetConfigFromServer and getConfigFromServer run in the order they were posted.
     */
    private final Handler mHandler;

    /**
     * True from the start of a request until its loader callback ends, so fetches cannot overlap.
     */
    private boolean isLoadingConfig = false;
    /**
     * Set just before a request and cleared only by a reload, which limits a launch to one fetch.
     */
    private boolean hasAlreadyGotConfigFromServer = false;
    private boolean disableLoadConfigFromServer = false;

    private static final String KEY_DISABLE_LOAD_SDK_CONFIG = "com.velsavan.get.config.disabled";
    private static final String KEY_DISABLE_LOAD_AD_CONFIG = "com.zenad.get.adconfig.disabled";


    private boolean isInitialized = false;

    public ZenConfigManager(Handler hdl) {
        this.mHandler = hdl;
    }

    /**
     * With skipLoadConfig true the fetch waits for the first SdkChannelUpdatedEvent; otherwise it
     * is queued right away.
     */
    public void init(boolean skipLoadConfig) {
        isInitialized = true;
        // Read before any fetch is queued, so the first posted fetch already sees the persisted or
        // manifest setting.
        disableLoadConfigFromServer = isDisableLoadConfig();

        boolean localConfigResult = loadSdkConfig();

        if (!localConfigResult) {
            LogTool.e("tortanix", "ZenConfigManager, loadSdkConfig failed.");
        }

        // A failed load leaves the map empty; init still goes on, and getConfig then returns null
        // for every module.
        if (sdkConfig.size() != 0) {
            LogTool.e("tortanix", "ZenConfigManager init successfully");
        } else {
            LogTool.e("tortanix", "Fatal error! failed to load sdk config from local storage and bundle. check the build!");
        }

        // Parsed eagerly here; getCoreConfig repeats the same parse lazily if this has not run
        // yet.
        if (sdkConfig.containsKey("core")) {
            coreConfig = new Gson().fromJson(sdkConfig.get("core"), CoreConfig.class);
        }

        if (skipLoadConfig) {
            LogTool.i("tortanix", "ZenConfigManager, skip config loading.");
            // onSdkChannelUpdated unregisters after its first event, so only the first channel
            // update triggers a fetch.
            EventBus.getDefault().register(this);
        } else {
            checkAndGetConfigFromServer(false);
        }
    }

    private CoreConfig coreConfig = null;

    /**
     * Returns null when the loaded config has no "core" entry. Once parsed, the cached object is
     * returned on every later call.
     */
    public CoreConfig getCoreConfig() {
        if (coreConfig != null) {
            return coreConfig;
        }

        if (sdkConfig.containsKey("core")) {
            coreConfig = new Gson().fromJson(
                    sdkConfig.get("core"), CoreConfig.class);
        }
        return coreConfig;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSdkChannelUpdated(SdkChannelUpdatedEvent event) {
        LogTool.i("tortanix", "ZenConfigManager, got updated channel value: %s, update config from server", event.getChannel());
        checkAndGetConfigFromServer(false);

        EventBus.getDefault().unregister(this);
    }

    /**
     * Precedence: a value saved in preferences wins, then the manifest's sdk key, then the
     * manifest's ad key. If none is present, or reading throws, the result is false and the error
     * log is written.
     */
    private boolean isDisableLoadConfig() {
        try {
            SharedPreferences pref = getPreferences();
            if (pref.contains(KEY_DISABLE_LOAD_SDK_CONFIG)) {
                return pref.getBoolean(KEY_DISABLE_LOAD_SDK_CONFIG, false);
            } else {
                // fall back to the manifest flags
                if (DeviceTool.hasManifestMetaDataObject(KEY_DISABLE_LOAD_SDK_CONFIG)) {
                    return DeviceTool.getManifestMetaDataBool(KEY_DISABLE_LOAD_SDK_CONFIG, false);
                } else if (DeviceTool.hasManifestMetaDataObject(KEY_DISABLE_LOAD_AD_CONFIG)) {
                    return DeviceTool.getManifestMetaDataBool(KEY_DISABLE_LOAD_AD_CONFIG, false);
                }
            }
        } catch (Exception e) {
            LogTool.e("tortanix", "Failed to read disableLoadConfigFromServer. " + e.getLocalizedMessage());
        }

        LogTool.e("tortanix", "Failed to read disableLoadConfigFromServer. set to false. (should be able by default.)");
        return false;
    }

    private SharedPreferences getPreferences() {
        // requireNonNull throws NullPointerException when ZenApp has no application yet, so this
        // must run after the application is set.
        return Objects.requireNonNull(ZenApp.INSTANCE.getApplication()).getSharedPreferences("zencore_pref", Context.MODE_PRIVATE);
    }

    public static ZenConfigManager getInstance() {
        return ZenApp.INSTANCE.getConfigManager();
    }

    public String getConfigApiUrl() {
        // The endpoint is the agent server base URL with "/api3/sdk_config" appended.
        return ZenApp.INSTANCE.getServerInfo().getSdkAgentServerUrl() + "/api3/sdk_config";
    }

    public boolean getDisableLoadConfigFromServer() {
        return disableLoadConfigFromServer;
    }

    public void setDisableLoadConfigFromServer(boolean disableFlag) {
        // Posted so the new flag is ordered with fetch checks already queued. Saving it to
        // preferences makes isDisableLoadConfig prefer it on later launches.
        mHandler.post(() -> {
            disableLoadConfigFromServer = disableFlag;
            try {
                SharedPreferences.Editor editor = getPreferences().edit();
                editor.putBoolean(KEY_DISABLE_LOAD_SDK_CONFIG, disableFlag);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns a deep copy, so a caller that edits the result does not change the shared map.
     * Returns null when the module has no entry, or when the copy fails.
     */
    public JsonObject getConfig(SDKModule.ModuleType module) {
        String key = SDKModule.getModuleKey(module);
        if (sdkConfig.containsKey(key)) {
            JsonObject ret = sdkConfig.get(key);
            return deepCopy(ret, JsonObject.class);
        }
        return null;
    }

    /**
     * Copies by a Gson round trip: serialize to a string, then parse it back. Any exception is
     * printed and gives null.
     */
    private <T> T deepCopy(T obj, Class<T> classOfT) {
        T ret = null;

        try {
            Gson gson = new Gson();
            String jsonString = gson.toJson(obj, classOfT);
            ret = gson.fromJson(jsonString, classOfT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Tries the preferences string first, then the bundled file. An empty object from either
     * source counts as missing. On failure it returns false and leaves sdkConfig untouched.
     */
    private boolean loadSdkConfig() {
        JsonObject decryptedSdkConfig = null;

        // try local storage
        String loadJson = loadLocalStoredConfig();
        if (!TextUtils.isEmpty(loadJson)) {
            try {
                // Parse or decrypt errors are caught here, so a corrupt stored string falls back
                // to the bundled file instead of aborting init.
                decryptedSdkConfig = decryptConfig(loadJson);
            } catch (Exception e) {
                LogTool.e("SDKConfig stored sdk config can't be read: %s", e.getMessage());
            }
            if (decryptedSdkConfig != null && decryptedSdkConfig.size() > 0) {
                LogTool.d("SDKConfig use storage sdk config :\n%s", loadJson);
            }
        }
        // A stored config that is missing or can't be read gives way to the bundled one.
        if (decryptedSdkConfig == null || decryptedSdkConfig.size() == 0) {
            // try local
            decryptedSdkConfig = loadConfigFromFile("sdk_config.json");
            if (decryptedSdkConfig != null && decryptedSdkConfig.size() > 0) {
                LogTool.d("SDKConfig use from sdk_config.json file :\n%s", loadJson);
            }
        }

        if (decryptedSdkConfig == null || decryptedSdkConfig.size() == 0) {
            LogTool.e("Failed to load sdk config from local storage and bundle. check the build!");
            return false;
        }

        // Every top-level value must be a JSON object, because getAsJsonObject requires it; for
        // example {"core":{...},"zenad":{...}} gives two map entries.
        for (Map.Entry<String, JsonElement> item : decryptedSdkConfig.entrySet()) {
            sdkConfig.put(item.getKey(), item.getValue().getAsJsonObject());
        }
        return true;
    }

    public static JsonObject decryptConfig(String json) {
        // Empty or null input gives null, which loadSdkConfig treats as missing.
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
        // A config is treated as encrypted only when it has all three of content, key and crc.
        // Anything else is returned as parsed. Malformed or non-object JSON throws here, and
        // loadConfigFromFile and the stored-config path in loadSdkConfig catch that.
        if (jsonObject.has("content") && jsonObject.has("key") && jsonObject.has("crc")) {
            // The decrypted text is parsed again and must itself be a JSON object.
            String ret = EncryptManager.getInstance().decryptJsonObject(jsonObject);
            return JsonParser.parseString(ret).getAsJsonObject();
        } else {
            // unencrypted config is used as it is
            LogTool.e("tortanix", "config is not encrypted, should use encrypted version before online. \n%s", json);

            return jsonObject;
        }
    }

    private String loadLocalStoredConfig() {
        return getPreferences().getString(K_LOCAL_STORED_CONFIG, "");
    }

    /**
     * Saves the app and SDK versions next to the config. This class writes those two keys but
     * never reads them. apply() commits in memory at once and writes to disk later.
     */
    private synchronized void setLocalStoredConfig(String config) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putString(K_LOCAL_STORED_APP_VERSION, ZenApp.INSTANCE.getAppVersion());
        editor.putString(K_LOCAL_STORED_SDK_VERSION, ZenApp.getSdkVersion());
        editor.putString(K_LOCAL_STORED_CONFIG, config);
        editor.apply();
    }

    private static String getCompatConfigPath(String configName) {
        // Returns null when no candidate exists. For example, with base path "cfg/" and no plain
        // asset, "cfg/sdk_config.json" is tried before "Data/Raw/sdk_config.json".
        String basePath = DeviceTool.getManifestMetaDataString(ZenApp.INSTANCE.getApplication(), K_CONFIG_BASE_PATH);
        // Tries the plain name, then the manifest base path, then the "Data/Raw/" prefix.
        if (FileUtil.isFileExist(configName, ZenApp.INSTANCE.getApplication().getResources())) {
            return configName;
        } else if (!TextUtils.isEmpty(basePath)
                && FileUtil.isFileExist(basePath + configName,
                ZenApp.INSTANCE.getApplication().getResources())) {
            return basePath + configName;
        } else if (FileUtil.isFileExist("Data/Raw/" + configName,
                ZenApp.INSTANCE.getApplication().getResources())) {
            return "Data/Raw/" + configName;
        }
        return null;
    }

    public static JsonObject loadConfigFromFile(String configName) {

        try {
            // Any exception from path lookup, reading or decrypting is caught below and turned
            // into null, so callers only need a null check.
            String ret = FileUtil.loadJsonFile(getCompatConfigPath(configName), ZenApp.INSTANCE.getApplication());
            LogTool.e("tortanix", "Decrypt config from %s ...", configName);
            return decryptConfig(ret);
        } catch (Exception e) {
            LogTool.e("tortanix", "load config from %s failed with error : "
                    + e.getMessage(), configName);
        }

        return null;
    }

    // may call this method multi-time due to channel id generation and first sdk init.
    public void checkAndGetConfigFromServer(boolean reloadConfig) {
        // Checks run in order on the handler: disabled flag, a fetch in progress, reset on reload,
        // then the once-per-launch guard.
        mHandler.post(() -> {
            if (disableLoadConfigFromServer) {
                LogTool.e("tortanix", "Skip checkAndGetConfigFromServer because of disableLoadConfigFromServer flag is true.");
                return;
            }

            if (isLoadingConfig) {
                LogTool.e("tortanix", "Skip checkAndGetConfigFromServer because of sdk is loading config.");
                return;
            }

            // A reload clears the guard, but the isLoadingConfig check above still drops a reload
            // asked for while a fetch is running.
            if (reloadConfig) {
                hasAlreadyGotConfigFromServer = false;
            }

            if (hasAlreadyGotConfigFromServer) {
                LogTool.e("tortanix", "Already get sdk config from server for this launch.");
                return;
            }

            getConfigFromServer(ZenApp.INSTANCE.getChannel(), reloadConfig);
        });
    }

    /**
     * Compares against adgroup_id in the map loaded at init, since server responses do not update
     * it. For example, stored 12 and requested 12 skips, while 13 forces a fetch. If there is no
     * ad config, adConfig.has throws, the catch logs it, and the reload goes ahead.
     */
    public void reloadConfigFromServer(int newAdGroupId) {
        JsonObject adConfig = ZenConfigManager.getInstance().getConfig(SDKModule.ModuleType.ZENAd);
        try {
            if (adConfig.has("adgroup_id")) {
                int adgroupId = adConfig.get("adgroup_id").getAsInt();
                if (adgroupId == newAdGroupId) {
                    LogTool.d("tortanix", "Skip reloadConfigFromServer because adGroupId %d is same with local storage.", newAdGroupId);
                    return;
                }
            }
        } catch (Exception e) {
            LogTool.e("tortanix", "Compare adGroupId failed (config parsing) while reloadConfigFromServer.");
        }

        checkAndGetConfigFromServer(true);
    }

    private void getConfigFromServer(String channel, boolean isReloadSdkConfig) {
        mHandler.post(() -> {
            // Checked again because another posted fetch may have run between the two posts.
            // Setting both flags before the request makes later posts skip.
            if (hasAlreadyGotConfigFromServer) {
                LogTool.e("tortanix", "already called get sdk config from server previously during this launch.");
                return;
            }
            hasAlreadyGotConfigFromServer = true;
            isLoadingConfig = true;

            // If the advertising ID cannot be read, the request is still sent with an empty ID.
            String advertisingIdString = "";
            try {
                advertisingIdString =
                        AdvertisingIdClient.getAdvertisingIdInfo(ZenApp.INSTANCE.getApplication()).getId();
            } catch (Exception e) {
                LogTool.e("tortanix", "Get advertisingId exception : " + e.getLocalizedMessage());
                advertisingIdString = "";
            }

            JsonObject params = new SdkConfigLoader.ParamBuilder(ZenApp.INSTANCE.getApplication())
                    .setChannel(channel)
                    .setAdvertisingId(advertisingIdString)
                    .setUserId(ZenRuntimeProperties.getUserId()).build();

            SdkConfigLoader loader = new SdkConfigLoader(getConfigApiUrl());
            loader.loadConfig(params, (success, response, error) -> {
                try {
                    // Only a successful, non-null response replaces the stored config;
                    // loadSdkConfig reads it on the next launch.
                    if (success && response != null) {
                        setLocalStoredConfig(response.toString());
                    } else {
                        LogTool.e("tortanix", "Request sdk config fatal error : " + error);
                    }
                    // The tracking event name tells a reload from the first load, and "reason" is
                    // added only when the request failed with an error.
                    String eventName = isReloadSdkConfig ? "sdk_config_reloaded" : "sdk_config_loaded";
                    SDKTracker tracker = new SDKTracker(eventName);
                    if (!success && error != null) {
                        tracker.addProperty("reason", error);
                    }

                    tracker.addProperty("timeConsumingFromTortaNixInit",
                            ZenApp.INSTANCE.getTimeConsumingFromTortaNixInit(eventName));
                    tracker.send();
                } catch (Exception e) {
                    LogTool.e("tortanix", e.getLocalizedMessage());
                }

                // Posted sticky even on failure, where response may be null, so subscribers that
                // register later still get the last result. isLoadingConfig is cleared outside the
                // try, so a tracking exception cannot leave it set.
                EventBus.getDefault().postSticky(new SdkConfigLoadedEvent(response));
                isLoadingConfig = false;
            });
        });
    }

    /**
     * Builds the debug tree recursively. A primitive becomes a text row shown through toString, so
     * strings keep their quotes. An object or array becomes a button that builds its child list
     * only when clicked. JSON null falls through to the error row.
     */
    private ListItem createItemByJsonElement(String name, JsonElement element) {
        if (element.isJsonPrimitive()) {
            return new BasicInfoItem(name, element.toString());
        } else if (element.isJsonObject()) {
            return new ButtonItem(name, (view) -> ZenCommonListActivity.startCommonListActivity(createItemsByJsonObject(element.getAsJsonObject()), name, view.getContext()));
        } else if (element.isJsonArray()) {
            return new ButtonItem(name, (view) -> ZenCommonListActivity.startCommonListActivity(createItemsByJsonArray(element.getAsJsonArray()), name, view.getContext()));
        } else {
            return new BasicInfoItem("Error", "Unknown type of json element.");
        }
    }

    private List<ListItem> createItemsByJsonObject(JsonObject jsonObject) {
        List<ListItem> ret = new ArrayList<>();
        Set<String> keySets = jsonObject.keySet();
        for (String key : keySets) {
            JsonElement jsonElement = jsonObject.get(key);
            ret.add(createItemByJsonElement(key, jsonElement));
        }
        return ret;
    }

    /**
     * Array elements are labelled by index, for example "0", "1", "2".
     */
    private List<ListItem> createItemsByJsonArray(JsonArray jsonArray) {
        List<ListItem> ret = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); ++i) {
            JsonElement jsonElement = jsonArray.get(i);
            ret.add(createItemByJsonElement(String.valueOf(i), jsonElement));
        }
        return ret;
    }

    /**
     * Builds one top-level row per module key in the loaded map.
     */
    List<ListItem> createSDKConfigItems(Context context) {
        List<ListItem> ret = new ArrayList<>();

        for (Map.Entry<String, JsonObject> value : sdkConfig.entrySet()) {
            ret.add(createItemByJsonElement(value.getKey(), value.getValue()));
        }
        return ret;
    }

    /**
     * Returns three items: the disable-fetch checkbox, the config browser and the reload dialog.
     */
    public List<ListItem> getDebugItems(Context context) {
        List<ListItem> items = new ArrayList<>();
        items.add(new CheckBoxItem("禁止服务器拉取config", KEY_DISABLE_LOAD_SDK_CONFIG, getDisableLoadConfigFromServer(),
                (v, isChecked) -> {
                    setDisableLoadConfigFromServer(isChecked);
                    return null;
                }));
        items.add(new ButtonItem("SDK Config", (view) -> {
            ZenCommonListActivity.startCommonListActivity(createSDKConfigItems(view.getContext()), "SDK Config", view.getContext());
        }));
        items.add(new ButtonItem("Reload SDK config from server", (view) -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog);
            alertDialog.setTitle("Input adgroupId: ");

            final EditText input = new EditText(context);
            // Numeric input still lets parseInt throw, for example on an empty field or on
            // 99999999999, which overflows int. The catch below only logs it.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            alertDialog.setView(input);

            alertDialog.setPositiveButton("Reload",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Goes through reloadConfigFromServer, so a matching ad group id
                                // skips the fetch instead of forcing it.
                                ZenConfigManager.getInstance().reloadConfigFromServer(Integer.parseInt(input.getText().toString()));
                            } catch (Exception e) {
                                LogTool.e("tortanix", e.getLocalizedMessage());
                            }
                        }
                    });

            alertDialog.setNegativeButton("Cancel",
                    (dialog, which) -> dialog.cancel());

            alertDialog.show();
        }));
        return items;
    }

}
