/*
 * Forwards tracking events to the Adjust SDK and decides when that SDK is started. initWithModel
 * validates the provider model, then either starts Adjust at once or leaves doInitAdjust for a
 * later call when the consent flow is in use. It also registers the provider on EventBus and hooks
 * an activity lifecycle callback. Deep links arrive both as a sticky ActivityCreatedMessage and
 * through onNewIntent; URLs that match the scheme go to Adjust.appWillOpenUrl and are reported as
 * SDK events. Track methods turn each TKEventRecorderModel into an AdjustEvent by its token and
 * add revenue, order id and callback parameters, while revenue-paid events go through ad-revenue
 * reporting instead.
 */
package com.velsavan.tracking.provider.adjust

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.google.gson.JsonObject
import com.safedk.android.utils.Logger
import com.velsavan.core.LogTool
import com.velsavan.core.ZenApp
import com.velsavan.core.ZenRuntimeProperties
import com.velsavan.core.ui.ZenCommonListActivity
import com.velsavan.core.ui.listview.BasicInfoItem
import com.velsavan.core.ui.listview.ButtonItem
import com.velsavan.tracking.manager.TKInternalManager
import com.velsavan.tracking.manager.TKManager
import com.velsavan.tracking.message.ActivityCreatedMessage
import com.velsavan.tracking.model.bo.TKProvider
import com.velsavan.tracking.model.po.TKEvent
import com.velsavan.tracking.model.po.TKEventRecorderModel
import com.velsavan.tracking.model.po.TKProviderModel
import com.velsavan.tracking.provider.adjust.deeplink.AdjustDeepLinkResponseEvent
import com.velsavan.tracking.provider.adjust.deeplink.AdjustDeeplinkDispatcher
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *
 * Adjust的provider；触发事件会转发给adjust，管理了adjust初始化的逻辑
 */
class TKProviderAdjust : TKProvider() {
    /**
     * Set only at the end of doInitAdjust; it makes later doInitAdjust calls return early and is
     * shown in the debug view.
     */
    var adjustInitialied: Boolean = false
    /**
     * When true, doInitAdjust calls Adjust.onResume right after onCreate, so a resume that
     * happened before the late start is still reported to Adjust.
     */
    var needOnResumeOnAdjustInitialized = false
    /**
     * Returns false without calling super when the provider name is not "adjust" or the appToken
     * is null or empty; isAutoRecord only logs a warning and does not stop setup.
     */
    override fun initWithModel(context: Context, model: TKProviderModel): Boolean {
        if (model.provider != "adjust") {
            LogTool.e(TAG, "TKProviderAdjust initWithModel failed, invalid provider model type")
            return false
        }
        if (model.appToken.isNullOrEmpty()) {
            LogTool.e(TAG, "ZENTKProviderAdjust init:withModel: config error, no appToken for provider adjust.")
            return false
        }

        if (model.isAutoRecord) {
            LogTool.w(
                    TAG, "TKProviderAdjust initWithModel config issue." +
                    " provider adjust does not support isAutoRecord. Check your tracking_config.json"
            )
        }

        // Runs before doInitAdjust, which reads the inherited model for its app token.
        super.initWithModel(context, model)

        // Adjust starts here when directlyInitAdjustSDK forces it or the consent flow is off;
        // otherwise this method does not start it and doInitAdjust has to be called later.
        if (directlyInitAdjustSDK || !ZenApp.isUseALConsentFlow) {
            doInitAdjust(context)
            LogTool.d(TAG, "TKProviderAdjust init at once if max mediation is not activated.")
        } else {
            LogTool.d(TAG, "TKProviderAdjust wait for max sdk to be initialized for using ALConsentFlow.")
        }

        // The isRegistered check stops repeated init calls from registering twice, because
        // EventBus throws on a second register of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            LogTool.d(TAG, "TKProviderAdjust register on eventbus as a subscriber.")
        }

        // When ZenApp.application is null, no lifecycle callback is attached.
        ZenApp.application?.let {
            it.registerActivityLifecycleCallbacks(AdjustActivityLifecycleCallbacks(this))
        }

        return true
    }


    /**
     * Can be called more than once: after the first full run, adjustInitialied makes it return
     * early.
     */
    fun doInitAdjust(context: Context) {
        if (adjustInitialied) {
            LogTool.d(TAG, "doInitAdjust already initialized, skip.")
            return
        }
        // Only an exact true from isProduction selects production, so false or null both fall back
        // to the sandbox environment.
        val environment = if (TKManager.getInstance().isProduction() == true) {
            AdjustConfig.ENVIRONMENT_PRODUCTION
        } else {
            AdjustConfig.ENVIRONMENT_SANDBOX
        }

        val config = AdjustConfig(context, model.appToken, environment)
        // The listener maps a null deep link to an empty string and posts it as a sticky event, so
        // subscribers that register later still receive it. It then reports the link and returns
        // false, which tells Adjust not to launch the link itself.
        config.setOnDeeplinkResponseListener {
            LogTool.d(TAG, "Adjust : launchReceivedDeeplink : " + it)
            val finalDataStr = if (it == null) {
                ""
            } else {
                it.toString()
            }
            EventBus.getDefault().postSticky(AdjustDeepLinkResponseEvent(finalDataStr))

            val eventData = JsonObject()
            eventData.addProperty("deeplink", finalDataStr)
            TKInternalManager.trackSDKEventWithSdkHttp(TKEvent("adjust_deeplink_resp", eventData))
            false
        }

        Adjust.onCreate(config)

        if (needOnResumeOnAdjustInitialized) {
            Adjust.onResume()
            LogTool.i(TAG, "TKProviderAdjust, doInitAdjust need to call Adjust.onResume() for we missed the Activity's onResume event due to late initialization.")
        }

        // updateAdjustId keeps retrying until an adid exists, so the runtime property can be
        // filled after this method returns.
        updateAdjustId()
        adjustInitialied = true

        LogTool.i(TAG, "TKProviderAdjust initWithModel with adjust in environment: %s with apptoken: %s", environment, model.appToken)
    }

    /**
     * Because the subscription is sticky, a message posted before this provider registered is
     * still delivered on registration, on the main thread. A null message makes the !! throw, and
     * the catch below logs it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMainActivityCreated(activityCreatedMessage: ActivityCreatedMessage?) {
        try {
            val activity = activityCreatedMessage!!.activity.get()
            if (activity == null) {
                LogTool.e(TAG, "onMainActivityCreated, activity is no longer exist, skip.")
                return
            }
            val intentData = activityCreatedMessage.intentData
            val dataStr = if (intentData == null) {
                ""
            } else {
                intentData.toString()
            }
            LogTool.d(TAG, "AdjustProvider onActivityCreated: " + activity + " with data: " + intentData + " url: " + dataStr)

            if (dataStr.isEmpty()) {
                LogTool.d(TAG, "onActivityCreated without url.")
                return
            }

            // The scheme test is a plain substring check, so the URL passes if the scheme text
            // appears anywhere in it, not only as its prefix.
            if (model != null &&
                    !model.deeplinkScheme.isNullOrEmpty() &&
                    dataStr.contains(model.deeplinkScheme)) {
                LogTool.d(TAG, "Adjust.appWillOpenUrl onActivityCreated: " + activity + " with url: " + dataStr)
                // Uses the application context, so Adjust holds no reference to the activity
                // itself.
                Adjust.appWillOpenUrl(intentData, activity.applicationContext)

                val eventData = JsonObject()
                eventData.addProperty("deeplink", dataStr)
                eventData.addProperty("type", "onActivityCreate")
                TKInternalManager.trackSDKEventWithSdkHttp(TKEvent("adjust_deeplink_launch", eventData))
            } else {
                LogTool.d(TAG, "onActivityCreated without scheme or scheme does not match.")
            }
        } catch (e: Exception) {
            LogTool.e(TAG, e.message)
        }
    }

    /**
     * Follows the same path as onMainActivityCreated but reads the new intent's data, and it tags
     * the reported event with type "onNewIntent".
     */
    override fun onNewIntent(activity: Activity?, intent: Intent?) {
        super.onNewIntent(activity, intent)

        if (null == activity || null == intent) {
            LogTool.e(TAG, "onNewIntent, invalid parameter activity or intent")
            return
        }
        val data = intent.data
        val dataStr = if (data == null) {
            ""
        } else {
            data.toString()
        }
        LogTool.d(TAG, "AdjustProvider onNewIntent: " + activity + " with url: " + dataStr)

        if (dataStr.isEmpty()) {
            LogTool.d(TAG, "onNewIntent without url.")
            return
        }

        if (model != null &&
                !model.deeplinkScheme.isNullOrEmpty() &&
                dataStr.contains(model.deeplinkScheme)) {
            LogTool.d(TAG, "Adjust.appWillOpenUrl onNewIntent: " + activity + " with url: " + dataStr)
            Adjust.appWillOpenUrl(data, activity.applicationContext)

            val eventData = JsonObject()
            eventData.addProperty("deeplink", dataStr)
            eventData.addProperty("type", "onNewIntent")
            TKInternalManager.trackSDKEventWithSdkHttp(TKEvent("adjust_deeplink_launch", eventData))
        } else {
            LogTool.d(TAG, "onNewIntent without scheme or scheme does not match.")
        }
    }

    /**
     * Polls once per second until Adjust returns a non-empty adid, then stores it in
     * ZenRuntimeProperties. The no-argument Handler binds to the calling thread's Looper, so the
     * first call must come from a thread that has one, such as the main thread.
     */
    private fun updateAdjustId() {
        if (Adjust.getAdid() != null && Adjust.getAdid().isNotEmpty()) {
            ZenRuntimeProperties.setAdjustId(Adjust.getAdid())
            LogTool.i(TAG, "TKProviderAdjust updateAdjust: " + Adjust.getAdid())
        } else {
            Handler().postDelayed({ updateAdjustId() }, 1000)
        }
    }

    override fun getSDKVersion(): String {
        return Adjust.getSdkVersion()
    }

    override fun hasDebugView(): Boolean {
        return true
    }

    /**
     * Shows a list with a button that opens Adjust's forget-device page in a browser, filled with
     * the app token and current adid, and a row showing whether Adjust has been initialized.
     */
    override fun showDebugView(context: Context) {
        super.showDebugView(context)
        // build data
        val debugItems = mutableListOf<Any>()
        val forgetButtonItem = ButtonItem("Forget this device") {
            val testUrl = String.format("http://app.adjust.com/forget_device?app_token=%s&adid=%s", model.appToken, Adjust.getAdid())
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(testUrl))
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent)
        }
        debugItems.add(forgetButtonItem)
        debugItems.add(BasicInfoItem("Adjust Initialized", adjustInitialied.toString(), BasicInfoItem.BasicInfoStyle.SubTitle))

        // launch common list activity
        ZenCommonListActivity.startCommonListActivity(
            debugItems,
            "Debugger for ${this.getProviderName()}",
            context
        )
    }

    /**
     * tracks standard purchase event
     * @param model: 自定义的事件追踪对象，会在TKProvider中转发。provider的事件转发是根据模型是否存在进行选择的
     * @param revenue: 支付收入大小
     * @param currency：支付货币
     * @param param:
     *         orderId   - 支付订单Id
     */
    override fun trackStandardPurchase(model: TKEventRecorderModel?, revenue: Float, currency: String, param: JsonObject?): Boolean {
        if (null == model) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardPurchase: failed for no valid model")
            return false
        }
        // The model's eventToken chooses the Adjust event, and revenue is attached before any
        // callback parameters.
        val event = AdjustEvent(model.eventToken)
        event.setRevenue(revenue.toDouble(), currency)
        // The order id is set only when present, not null and non-empty. Revenue is widened from
        // Float to Double.
        if (param != null && param.has("orderId") && !param.get("orderId").isJsonNull && (param.get("orderId").asString.isNotEmpty())) {
            event.setOrderId(param.get("orderId").asString)
        }
        // Only the CallbackParameter object is copied; orderId and other top-level keys are not
        // added as callback parameters.
        handleEventParam(event, param)

        Adjust.trackEvent(event)
        return true
    }

    /**
     * tracks standard level achieved event
     * @param model: 自定义的事件追踪对象，会在TKProvider中转发。provider的事件转发是根据模型是否存在进行选择的
     * @return 返回给provider事件转发结果；
     * @param level:
     *          关卡完成标准事件的关卡数值
     * @param param:
     *          跟随关卡配置的参数 for example {"levelType" : "sample",}
     */
    override fun trackStandardLevelAchieved(model: TKEventRecorderModel?, level: Int, param: JsonObject?): Boolean {
        if (null == model) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardLevelAchieved: failed for no valid model")
            return false
        }
        // 接口使用者需要保障模型所在的level与接口使用的level数值相等；如果不相等不要使用模型
        if (model.level != level) {
            LogTool.d(TAG, "ZENTKProviderAdjust.trackStandardLevelAchieved: skip level: %d , for model.level(%d) not match", level, model.level)
            return false
        }

        // The level is not sent to Adjust, because the matching model's token alone identifies the
        // event.
        val event = AdjustEvent(model.eventToken)
        handleEventParam(event, param)

        Adjust.trackEvent(event)
        return true
    }

    /**
     *  tracks standard {@link AD_IMPRESSION}
     *  @param adType 未使用
     */
    override fun trackStandardAdImpression(model: TKEventRecorderModel?, adType: String, param: JsonObject?): Boolean {
        if (null == model) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardAdImpression: failed for no valid model")
            return false
        }

        // adjust 的收益标准：USD

        val event = AdjustEvent(model.eventToken)
        // A missing ecpm returns false and nothing is tracked. For example, an ecpm of 2.5 becomes
        // a revenue of 0.0025 USD for this one impression.
        if (param != null && param.has("ecpm")) {
            val ecpm = param.get("ecpm").asFloat / 1000 // 获取的ecpm是每1000次展示的收益，adjust设置的是每一次展示的收益
            event.setRevenue(ecpm.toDouble(), "USD")
        } else {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackStandardAdImpression param does not contain ecpm.")
            return false
        }
        handleEventParam(event, param)

        Adjust.trackEvent(event)
        return true
    }

    /**
     * adjust需要走自己的revenue导入
     */
    fun makeAdjustAdRevenueEvent(event: TKEvent): AdjustAdRevenue? {
        // Returns null when the event gives no source, so trackEvent falls back to a plain event.
        // Otherwise it copies the revenue in USD and the network, unit and placement from the
        // event.
        val source = getSource(event)
        if (source.isNullOrEmpty()) {
            return null
        }

        val adjustRevenue = AdjustAdRevenue(getSource(event))
        adjustRevenue.setRevenue(getRevenue(event), "USD")
        adjustRevenue.setAdRevenueNetwork(getAdNetwork(event))
        adjustRevenue.setAdRevenueUnit(getUnit(event))
        adjustRevenue.setAdRevenuePlacement(getPlacement(event))
        return adjustRevenue
    }

    override fun trackEvent(model: TKEventRecorderModel?, event: TKEvent): Boolean {
        // adjust 的收益标准：USD
        if (event.name.endsWith("_revenue_paid")) {
            val adjust_ad_revenue = makeAdjustAdRevenueEvent(event)
            if (adjust_ad_revenue != null) {
                Adjust.trackAdRevenue(adjust_ad_revenue)
                LogTool.d(TAG, "Adjust.trackAdRevenue for revenue_paid event: $adjust_ad_revenue")
                return true
            }
        }
        return this.trackEvent(model, event.name, event.parameters)
    }

    /**
     * tracks custom event
     * @param model: 自定义的事件追踪对象，会在TKProvider中转发。provider的事件转发是根据模型是否存在进行选择的
     * @param name: 自定义事件名称
     * @param param: 事件参数，其中的CallbackParameter会作为adjust的回调参数
     */
    override fun trackEvent(model: TKEventRecorderModel?, name: String, param: JsonObject?): Boolean {
        // Without a model nothing is sent; the name is only passed along, because the model's
        // eventToken is what identifies the Adjust event.
        if (null == model) {
            LogTool.v(TAG, "ZENTKProviderAdjust.trackEvent, skip, do not record without a model")
            return false
        }
        val event = AdjustEvent(model.eventToken)
        handleEventParam(event, param)

        Adjust.trackEvent(event)
        LogTool.d(TAG, "Adjust.trackEvent $event")
        return true
    }

    /**
     * 外部传进来的参数会带有CallbackParameter = {
     *  "k1":"v1",
     *  "k2":"v2"
     * }
     * 类似这种json格式的数据需要特殊处理
     */
    fun handleEventParam(event: AdjustEvent, param: JsonObject?) {
        try {
            if (param != null && param.has("CallbackParameter") && param.get("CallbackParameter").isJsonObject) {
                val jsonObject = param.get("CallbackParameter").asJsonObject
                jsonObject.keySet().forEach {
                    event.addCallbackParameter(it, jsonObject.get(it).asString)
                }
                LogTool.d(TAG, "Adjust.trackEvent addCallbackParameter: $jsonObject")
            }
        } catch (e: Exception) {
            LogTool.e(TAG, "ZENTKProviderAdjust.trackEvent, addCallbackParameter failed: ${e.message}")
        }
    }

    override fun getProviderName(): String {
        return "adjust"
    }

    companion object {
        private const val TAG = "tortanix"

        /**
         * Must be set before initWithModel runs; when true, it starts Adjust at once even if the
         * consent flow is on.
         */
        var directlyInitAdjustSDK = false

        /**
         * Registered on EventBus as soon as it is created, so it can receive the sticky deep-link
         * responses posted by doInitAdjust.
         */
        private var dispatcher: AdjustDeeplinkDispatcher? = null

        /**
         * Only the first call creates the dispatcher; later calls log an error and keep the first
         * listener, even when that listener was null.
         */
        @JvmStatic
        fun setTkAdjustListener(tkAdjustListener: TKAdjustListener?) {
            if (dispatcher == null) {
                dispatcher = AdjustDeeplinkDispatcher(tkAdjustListener)
                if (!EventBus.getDefault().isRegistered(dispatcher)) {
                    EventBus.getDefault().register(dispatcher)
                }
            } else {
                LogTool.e(TAG, "setTkAdjustListener can only be set once.")
            }
        }

        /**
         * Logs the call, then starts the activity from the given context; a null intent returns
         * without starting anything.
         */
        @JvmStatic
        fun safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

}
