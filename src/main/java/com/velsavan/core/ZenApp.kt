/*
 * Provides the singleton entry point a host app uses to start an SDK and reach its services. init
 * records the production and CN flags and the Application, sets up file logging, core settings,
 * user consent and config, then creates each module class by reflection and runs
 * initOnApplicationCreated on the registered modules in sorted order. Deferred work runs on one
 * HandlerThread through sDKHandler, so init callbacks, tracking, review, consent prompts and log
 * upload are handled in posting order. The host must call init first and initOnMainActivityCreated
 * later; the latter retries every 500 ms until init has run. User id changes arrive over EventBus
 * and are both persisted and sent to the debug server.
 */
package com.velsavan.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils

import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velsavan.core.config.ServerInfo
import com.velsavan.core.config.ZenConfigManager
import com.velsavan.core.logger.FileLogger
import com.velsavan.core.message.SdkChannelUpdatedEvent
import com.velsavan.core.modules.SDKModule
import com.velsavan.core.modules.SDKModuleManager
import com.velsavan.core.rate.ReviewCallback
import com.velsavan.core.storage.SharedPreferencesProvider
import com.velsavan.core.tracking.SDKTracker
import com.velsavan.core.ui.ZenHTMLActivity
import com.velsavan.core.util.CoreSetting
import com.velsavan.core.util.DeviceTool

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * This is the SDK entry point for host APP to initilize the SDK with APIs
 */
object ZenApp {

    @Deprecated(
        message = "Removed skipConfigLoading parameter",
        replaceWith = ReplaceWith("init(app: Application, production: Boolean, isTerritoryCN: Boolean, listener: SDKInitListener)"),
        level = DeprecationLevel.WARNING
    )
    /**
     * Ignores skipConfigLoading and forwards to the four-argument init.
     */
    fun init(app: Application, production: Boolean, isTerritoryCN: Boolean, skipConfigLoading: Boolean, listener: SDKInitListener): ZenApp {
        return init(app, production, isTerritoryCN, listener)
    }

    fun init(app: Application, production: Boolean, listener: SDKInitListener): ZenApp {
        // Forwards with isTerritoryCN = false, so serverInfo resolves to the non-CN servers.
        return init(app, production, false, listener)
    }

    /**
     * Only the first call takes effect; later calls log and return this without applying the new
     * arguments. Modules are initialized synchronously on the calling thread, while the listener
     * callback and the init tracker run later on the sdkWorker thread.
     */
    fun init(app: Application, production: Boolean, isTerritoryCN: Boolean, listener: SDKInitListener): ZenApp {
        if (isInited) {
            LogTool.i(TAG, "ZenApp already initialized with app: $app, production:$production, isCN: $isTerritoryCN")
            return this
        }
        isProduction = production
        application = app
        isInited = true
        isCN = isTerritoryCN
        // The stored id defaults to an empty string, not null, when nothing was saved yet, so the
        // checks further down use isNullOrEmpty.
        ZenRuntimeProperties.userId = getStorageUserId()
        // Registers both subscribers below. onUserIdUpdated is sticky, so the last posted
        // RuntimeUserIdUpdated is delivered right at registration.
        EventBus.getDefault().register(this)
        // log
        if (isProduction) {
            // In production the file logger replaces the current loggers; otherwise it is added
            // next to them.
            LogTool.setLogger(FileLogger(app))
        } else {
            LogTool.addLogger(FileLogger(app))
        }
        // core setting
        coreSetting = CoreSetting(app)
        // user consent
        userConsent.initUserConsent(app, isProduction)
        // zen config management
        val metaDataChannel = DeviceTool.getManifestMetaDataString(app, "com.zenad.channel")
        // Manifest meta-data overrides the channel through its setter, which posts
        // SdkChannelUpdatedEvent when the value is non-empty.
        if (metaDataChannel != null) {
            channel = metaDataChannel
        }
        // The config manager is set up before any module class is touched, so modules see it
        // during getInstance and initOnApplicationCreated.
        configManager.init(true)
        // get all modules
        val modules = moduleManager.findAllExistingModules()
        // Each module class has its static getInstance invoked reflectively. Reflection errors are
        // printed and skipped, so one failing class does not stop the rest.
        for (clazz in modules) {
            workWithModule(clazz)
        }
        // init all modules
        val sdkModules = moduleManager.sortedRegisteredModules
        for (module in sdkModules) {
            module.initOnApplicationCreated(app)
        }
        // Posted rather than called directly, so the listener runs on the sdkWorker thread after
        // init has returned, not on the caller's thread.
        sDKHandler.post {
            // notify module inited
            listener.onComplete(sdkModules)
            // send tracker after callback
            val bundle = JsonObject()
            // Status strings are keyed by moduleName; two modules with the same name leave only
            // the last value in the bundle.
            sdkModules.forEach {
                bundle.addProperty(it.moduleName, it.dumpModuleStatus())
            }
            SDKTracker("${TAG}_init").addProperty("version", sdkVersion)
                    .addProperty("isProd", isProduction)
                    .addProperty("isGZipEnabled", coreSetting!!.isGZipEnabled)
                    .addProperty("hasGotUserConsent", userConsent.hasGotUserConsent)
                    .addProperty("consentType", userConsent.consentType)
                    .addProperty("sdkModules", bundle)
                    .addProperty("timeConsumingFromTortaNixInit", getTimeConsumingFromTortaNixInit("${TAG}_init"))
                    .send()

            LogTool.i(TAG, "ZenApp send init complete callback with ${sdkModules.size} modules")
        }
        LogTool.i(TAG, "ZenApp initialized... isProduction: $production")
        // When the debug server connects, a known user id is sent after a 1 s delay; without one,
        // the object stays registered so onUserIdUpdated sends the id once it is set.
        DebugAuthManager.tryConnectDebugServer(object : DebugAuthManager.Companion.OnConnectedDebugServer {
            override fun onConnected(isConnected: Boolean?) {
                if (isConnected != true) {
                    return
                }
                LogTool.i(TAG, "onConnectedDebugServer, try register user id.")
                if (!ZenRuntimeProperties.userId.isNullOrEmpty()) {
                    sDKHandler.postDelayed({
                        DebugAuthManager.userIdAuth(ZenRuntimeProperties.userId)
                        LogTool.i(TAG, "DebugAuthManager.userIdAuth, try register user id after 1s delay.")
                    }, 1000L)
                } else if (!EventBus.getDefault().isRegistered(this@ZenApp)) {
                    // onUserIdUpdated sends the id once there is one.
                    EventBus.getDefault().register(this@ZenApp)
                }
            }
        })

        return this
    }

    /**
     * Runs on an EventBus background thread. The id is sent only while the debug server is
     * connected, 1 s later on sDKHandler.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND, sticky = true)
    fun onUserIdUpdated(userIdUpdated: ZenRuntimeProperties.RuntimeUserIdUpdated) {
        if (userIdUpdated.userId != null && DebugAuthManager.isDebugServerConnected()) {
            LogTool.i(TAG, "onUserIdUpdated, try register user id. ${userIdUpdated.userId}")
            sDKHandler.postDelayed({
                DebugAuthManager.userIdAuth(userIdUpdated.userId)
                LogTool.i(TAG, "onUserIdUpdated, DebugAuthManager.userIdAuth, try register user id after 1s delay.")
            }, 1000L)
        }
    }

    /**
     * Must run after init. If it is called earlier, it reposts itself to the main looper after 500
     * ms and re-enters on the UI thread, repeating until init has run.
     */
    fun initOnMainActivityCreated(mainActivity: Activity) {
        if (!isInited) {
            LogTool.d(TAG, "initOnMainActivityCreated $mainActivity too early, wait a moment for ZenApp get initialized")
            Handler(Looper.getMainLooper()).postDelayed({
                mainActivity.runOnUiThread { initOnMainActivityCreated(mainActivity) }
            }, 500)
            return
        }
        // Fast path; the same flag is checked again inside the lock, so modules get
        // initOnActivityCreated at most once even if two calls race.
        if (hasInitOnActivityCreated) {
            LogTool.d(TAG, "initOnMainActivityCreated, skip because it has already been called.")
            return
        }
        synchronized(this@ZenApp) {
            if (!hasInitOnActivityCreated) {
                val allModules = moduleManager.sortedRegisteredModules
                for (module in allModules) {
                    module.initOnActivityCreated(mainActivity)
                }
                hasInitOnActivityCreated = true
                // This timestamp is the base for getTimeConsumingFromTortaNixInit. Until it is set,
                // those calls return -1f.
                mainActivityCreatedTime = Calendar.getInstance().timeInMillis
                LogTool.d(TAG, "initOnMainActivityCreated, init all modules onMainActivity created $mainActivity")
                configManager.checkAndGetConfigFromServer(false)
                // After the debug server's answer to the connect made at init.
                sDKHandler.post { DebugAuthManager.showDebugView(mainActivity) }
            }
        }
    }

    /**
     * The instance returned by getInstance is discarded; returning this only allows chaining.
     */
    private fun workWithModule(clazz: Class<out SDKModule>): ZenApp {
        try {
            clazz.getMethod("getInstance").invoke(null)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        return this
    }

    fun getSDKModule(moduleType: SDKModule.ModuleType): SDKModule? {
        return moduleManager.getSDKModule(moduleType)
    }

    fun getConfigManager(): ZenConfigManager {
        return configManager
    }

    /**
     * Returns -1 until the main activity has been created.
     */
    fun getTortaNixInitTime(): Long {
        return mainActivityCreatedTime
    }

    private fun getStorageUserId(): String? {
        // Falls back to an empty string when no id was stored.
        return getPreferences("zencore_pref").getString("userId", "")
    }

    // shall not change accross SDK's life period
    val serverInfo: ServerInfo by lazy { ServerInfo.Servers.getServerInfo(isProduction, isCN) }

    /**
     * Replaceable, so getPreferences can be redirected to another SharedPreferences source.
     */
    var preferencesProvider: SharedPreferencesProvider = SharedPreferencesProvider()

    fun getPreferences(spId: String): SharedPreferences {
        // application is null until init, and it is passed through as is.
        return preferencesProvider.getPreferences(spId, application)
    }

    // Shall be called by Application onCreate
    var application: Application? = null
        private set

    @JvmStatic
    val sdkVersion: String
        get() = "5.38.10"

    fun getAppVersion(): String? {
        return packageInfo?.versionName
    }

    /**
     * Computed once on first access and cached. If read before init, application!! throws, the
     * catch returns false, and that false stays for the whole process.
     */
    val isUseALConsentFlow: Boolean by lazy { getALConsentFlowEnabled() }

    // Reads consent_flow_enabled from the raw applovin_settings resource, false on any failure
    private fun getALConsentFlowEnabled(): Boolean {
        var inputStream: InputStream? = null
        try {
            // getIdentifier returns 0 when the resource is missing, so openRawResource throws; the
            // catch below turns that, and a missing or non-boolean key, into false.
            val resId: Int = application!!.resources.getIdentifier("applovin_settings", "raw", application!!.packageName)
            inputStream = application!!.resources.openRawResource(resId)
            val json = BufferedReader(InputStreamReader(inputStream))
            val jsonElement = JsonParser.parseReader(json)
            return jsonElement.asJsonObject.get("consent_flow_settings")
                .asJsonObject.get("consent_flow_enabled").asBoolean
        } catch (e: Exception) {
            return false
        } finally {
            inputStream?.close()
        }
    }

    /**
     * null or empty values are stored without posting an event.
     */
    var channel: String? = null
        set(value) {
            field = value
            if (!value.isNullOrEmpty()) {
                EventBus.getDefault().post(SdkChannelUpdatedEvent(value))
            }
        }

    fun isGDPRConsentFlowEnabled() : Boolean {
        // False while no GDPRConsentFlow has been assigned.
        return gdprConsentFlow?.isGDPRConsentFlowEnabled() ?: false
    }

    fun showGDPRConsentFlow() {
        gdprConsentFlow?.showGDPRConsentFlow()
    }

    var gdprConsentFlow: GDPRConsentFlow? = null

    var coreSetting: CoreSetting? = null
        private set

    /**
     * Runs entirely on sDKHandler. Each path calls callback.onComplete once: on a null activity,
     * on a failed review-info request, or when the launched review flow completes, whatever its
     * result.
     */
    fun requestReview(activity: Activity?, callback: ReviewCallback?) {
        sDKHandler.post{
            if (activity == null) {
                LogTool.e(TAG, "requestReview failed, activity must be valid.")
                callback?.onComplete()
                return@post
            }
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    LogTool.d(TAG, "requestReview, get reviewInfo succeed:" + reviewInfo.describeContents())
                    val flow = manager.launchReviewFlow(activity, reviewInfo)
                    flow.addOnCompleteListener { reviewFlowTask ->
                        LogTool.d(TAG, "requestReview, review operation finished, isSuccess:" + reviewFlowTask.isSuccessful)
                        callback?.onComplete()
                    }
                } else {
                    LogTool.d(TAG, "requestReview, get reviewInfo failed with error:" + task.exception)
                    callback?.onComplete()
                }
            }
        }
    }

    /**
     * The true flag tells ZenHTMLActivity that the argument is a file name; showHTMLDialogWithUrl
     * passes false for a URL.
     */
    fun showHTMLDialog(activity: Activity?, htmlFileName: String?, listener: ZenHTMLListener?) {
        sDKHandler.post {
            ZenHTMLActivity.showHTMLDialog(activity, true, htmlFileName, listener)
        }
    }

    fun showHTMLDialogWithUrl(activity: Activity?, htmlUrl: String?, listener: ZenHTMLListener?) {
        sDKHandler.post {
            ZenHTMLActivity.showHTMLDialog(activity, false, htmlUrl, listener)
        }
    }

    /**
     * Called synchronously, not posted to the SDK thread.
     */
    fun isHTMLDialogShownInOnlyOnceMode(activity: Activity?, htmlFileName: String?): Boolean {
        return ZenHTMLActivity.isHTMLDialogShownInOnlyOnceMode(activity, htmlFileName)
    }

    private const val TAG = "tortanix"

    private var isInited = false

    /**
     * Defaults to true until init sets it, so serverInfo read before init resolves to the
     * production servers.
     */
    var isProduction = true
        private set

    var isCN = false
        private set

    private var hasInitOnActivityCreated = false

    /**
     * -1 is the marker for "main activity not created yet"; getTimeConsumingFromTortaNixInit
     * checks for values below 0.
     */
    var mainActivityCreatedTime: Long = -1L
        private set

    /**
     * Triggers an upload only on the first non-null assignment, and only if the core config
     * enables uploads. The field is assigned in finally even when reading the config throws.
     * uploadLog reads logUploader 500 ms later, by which time it holds the new value.
     */
    var logUploader: LogUploader? = null
    set(value) {
        try {
            if (field == null && value != null) {
                if (configManager.getCoreConfig().logConfig?.isUploadEnabled == true) {
                    uploadLog()
                    LogTool.d(TAG, "try uploadLog when logUploader is set")
                }
            }
        } catch (t: Throwable) {
            LogTool.e(TAG, "set logUploader got an error: $t")
        } finally {
            field = value
        }
    }

    /**
     * The flag becomes true only when LogTool.uploadLog returns true, so after a failed upload a
     * later call posts another attempt.
     */
    fun uploadLog() {
        if (logAlreadyUploaded) {
            LogTool.d(TAG, "skip log upload because already uploaded.")
            return
        }
        sDKHandler.postDelayed({
            logAlreadyUploaded = LogTool.uploadLog(logUploader, ZenRuntimeProperties.userId)
        }, 500)
    }

    private var logAlreadyUploaded = false

    /**
     * Resolved once; stays null if the lookup threw, for example because application was still
     * null.
     */
    val packageInfo: PackageInfo? by lazy {
        var info: PackageInfo? = null
        try {
            val packageManager = application!!.packageManager
            info = packageManager.getPackageInfo(application!!.packageName, 0)
        } catch (ignored: Exception) {
        }
        info
    }

    private const val TORTANIX_THREAD_POOL_COUNT = 5

    /**
     * The pool of five threads is created when the object is first accessed, independently of
     * init.
     */
    val executorService: ScheduledExecutorService = Executors.newScheduledThreadPool(
        TORTANIX_THREAD_POOL_COUNT
    )

    val moduleManager : SDKModuleManager = SDKModuleManager()

    /**
     * The worker thread must be started before sDKHandler is built, because an unstarted
     * HandlerThread has no looper. Object properties initialize in declaration order, so this
     * block has to stay above sDKHandler.
     */
    val sdkWorker = HandlerThread("sdkWorker")
    init {
        sdkWorker.start()
    }

    val sDKHandler = Handler(sdkWorker.looper)

    /**
     * Depends on sDKHandler already existing, so it must stay declared below it.
     */
    private val configManager: ZenConfigManager = ZenConfigManager(sDKHandler)

    fun getSDKLooper():Looper{
        return sdkWorker.looper
    }

    val userConsent = ZenUserConsent()

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Does nothing but log before init; newAdGroupId is passed through unchanged.
     */
    fun reloadConfigFromServer(newAdGroupId: Int) {
        if (!isInited) {
            LogTool.d(TAG, "reloadConfigFromServer failed, ZenApp is not initialized yet.")
            return
        }
        configManager.reloadConfigFromServer(newAdGroupId)
    }

    @Deprecated("Only for old client with user already consented and do not want to prompt a new dialog. Use this to sync state.", level = DeprecationLevel.WARNING)
    fun setGotUserConsentWithUrl(url: String?) {
        sDKHandler.post{
           userConsent.setGotUserConsentWithUrl(url, 1)
        }
    }

    @JvmOverloads
    fun promptUserConsent(activity: Activity?, listener: ZenUserConsentListener? = null, timeout: Long = 500L) {
        sDKHandler.post{
            when {
                activity == null -> {
                    LogTool.e(TAG, "promptUserConsent failed, invalid activity.")
                    listener?.onUserConsentPromptedResult(false)
                }
                !isInited -> {
                    LogTool.e(TAG, "promptUserConsent failed, ZenApp not init yet.")
                    listener?.onUserConsentPromptedResult(false)
                }
                else -> {
                    userConsent.promptUserConsent(activity, timeout, listener)
                }
            }
        }
    }

    fun isUserConsentWillShowImmediately(): Boolean {
        return userConsent.isUserConsentWillShowImmediately
    }

    /**
     * Unlike promptUserConsent, this is not posted and runs on the caller's thread.
     */
    fun promptUserConsentImmediately(activity: Activity?, listener: ZenUserConsentProgressListener?) {
        userConsent.promptUserConsentImmediately(activity, listener)
    }
    
    fun showPrivacyPolicy(activity: Activity?) {
        sDKHandler.post{
            userConsent.showPrivacyPolicy(activity)
        }
    }

    /**
     * Runs synchronously and stops at the first match: the default time-zone id against a fixed
     * set of ids, then the device country code, then the consent location reader if it exists.
     * With a null listener nothing is reported.
     */
    fun checkUserInChinaMainland(context: Context?, listener: ZenAppSecurityListener?) {
        val timezone = TimeZone.getDefault().id
        val cnTimeZoneList = hashSetOf("Asia/Shanghai", "Asia/Harbin", "Asia/Chongqing", "Asia/Urumqi", "Asia/Chungking", "Asia/Kashgar", "PRC", "CTT")
        if (cnTimeZoneList.contains(timezone)) {
            listener?.onCheckInChinaMainland(true)
            return
        }
        val countryCode = DeviceTool.getCountryCode(context)
        if (countryCode.equals("CN", ignoreCase = true)) {
            listener?.onCheckInChinaMainland(true)
            return
        }
        val locationReader = userConsent.locationReader
        if (locationReader != null && locationReader.isInCN) {
            listener?.onCheckInChinaMainland(true)
            return
        }
        listener?.onCheckInChinaMainland(false)
    }

    fun onNewIntent(activity: Activity?, intent: Intent?) {
        // Uses registeredModules, not the sorted list that the init paths use.
        for (module in moduleManager.registeredModules) {
            module.onNewIntent(activity, intent)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (module in moduleManager.registeredModules) {
            module.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The email is built on the UI thread; a log file is exported and attached only when
     * withDebugReport is true.
     */
    fun sendMail(activity: Activity, mailAddress: String, title: String, content: String?, withDebugReport: Boolean) {
        activity.runOnUiThread {
            DeviceTool.sendEmailWithAttachment(mailAddress, title, content, if (withDebugReport) LogTool.exportLogFile() else null,
                    activity)
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onRuntimeUserIdUpdated(updated: ZenRuntimeProperties.RuntimeUserIdUpdated?) {
        if (updated == null) {
            return
        }
        if (TextUtils.isEmpty(updated.userId)) {
            return
        }
        if (updated.userId == getStorageUserId()) {
            return
        }
        // apply() writes to disk asynchronously, so a getStorageUserId call right after still sees
        // the in-memory value.
        getPreferences("zencore_pref").edit().putString("userId", updated.userId).apply()
    }

    /**
     * Converts milliseconds to seconds. For example, init time 10000 and newTime 13500 give 3500 ×
     * 0.001 = 3.5f, logged as "3.50s". The text is formatted with the default locale, so the
     * separator may be a comma.
     */
    fun getTimeConsumingFromTortaNixInit(stage: String, newTime: Long): Float {
        val initTime = getTortaNixInitTime()
        if (initTime < 0) {
            return -1f
        }
        val timeConsuming = (newTime - initTime) * 0.001f
        val result = String.format("%.2f", timeConsuming)
        LogTool.i(TAG, "Time consuming from ZenApp init to $stage : ${result}s")
        return timeConsuming
    }

    fun getTimeConsumingFromTortaNixInit(stage: String): Float {
        // Measures up to the current wall-clock time.
        return getTimeConsumingFromTortaNixInit(stage, Calendar.getInstance().timeInMillis)
    }

    /**
     * Receives the list of sorted registered modules on the sdkWorker thread once init's posted
     * task runs.
     */
    interface SDKInitListener {
        fun onComplete(modules: List<SDKModule>)
    }
}
