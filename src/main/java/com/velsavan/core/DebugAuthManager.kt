/*
 * Sends encrypted JSON POSTs to a debug server at the device's loopback address and keeps one
 * shared flag saying whether registration succeeded. tryConnectDebugServer sets that flag, and
 * userIdAuth and showDebugView then check it before sending. Every request is posted to
 * ZenApp.sDKHandler, so callers return at once and results come back only through the listener,
 * logs or ZenApp.moduleManager. The companion's init builds one ZContentEncryptor, which all three
 * requests reuse, and starts the flag at false.
 */
package com.velsavan.core

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velsavan.core.network.SimpleHTTP
import com.velsavan.core.security.EncryptUtils
import com.velsavan.core.security.Instituation
import com.velsavan.core.security.ZContentEncryptor
import org.json.JSONObject

/**
 * Has no instance members; all state and calls live in the companion, so they are shared across
 * the process.
 */
internal class DebugAuthManager {
    companion object{
        /**
         * Key material handed to EncryptUtils when getContentEncryptor builds the shared
         * encryptor.
         */
        private var mPubKeyArray:IntArray = intArrayOf(0)
        private var   mPriKeyArray:IntArray = intArrayOf(0)

        /**
         * Set once in init and passed to every SimpleHTTP.postJsonToUrl call below.
         */
        private lateinit var zContentEncryptor: ZContentEncryptor
        // 调试服务器连接状态，true代表已连接，false代表未连接
        @Volatile
        private var isConnected: Boolean ? = null

        /**
         * All three endpoints use the loopback host, so the debug server must be reachable on the
         * device itself.
         */
        private const val GM_DEBUG_REGISTER_URL = "http://127.0.0.1:55555/register"
        private const val GM_DEBUG_SHOW_URL = "http://127.0.0.1:55555/showdebug"
        private const val GM_UID_AUTH_URL = "http://127.0.0.1:55555/authuser"

        /**
         * Receives the result of tryConnectDebugServer on the SDK handler thread, not on the
         * caller's thread.
         */
        interface OnConnectedDebugServer {
            fun onConnected(isConnected:Boolean?)
        }

        /**
         * Runs on first use of the companion; the !! turns a null from getContentEncryptor into a
         * NullPointerException at that point.
         */
        init {
            zContentEncryptor = getContentEncryptor()!!
            isConnected = false
        }

        /**
         * Returns the flag without waiting, so it stays false until a posted registration has
         * finished with msg "ok".
         */
        fun isDebugServerConnected(): Boolean {
            return isConnected!!
        }

        /**
         * Connect debug server
         * @param registerListener OnConnectedDebugServer
         */
        fun tryConnectDebugServer(registerListener: OnConnectedDebugServer?){
            // The method returns before the request runs, so isConnected is not yet updated when
            // it returns.
            ZenApp.sDKHandler.post(Runnable {
                try {
                    val responseContent: String = SimpleHTTP.postJsonToUrl(
                        null,
                        JSONObject().toString(),
                        GM_DEBUG_REGISTER_URL,
                        zContentEncryptor
                    )
                    if (responseContent.isNotEmpty()) {
                        val respJsonObject: JsonObject =
                            JsonParser.parseString(responseContent) as JsonObject
                        // Only the exact text "ok" counts as connected. A non-object reply or a
                        // missing msg field throws and falls into the catch below.
                        isConnected = respJsonObject["msg"].asString.equals("ok")
                        LogTool.d("registerDevice :" + responseContent)
                    } else {
                        isConnected = false
                        LogTool.d("registerDevice error")
                    }
                    if (registerListener != null) {
                        // The listener runs on the SDK handler thread, also when the request
                        // fails.
                        registerListener.onConnected(isConnected!!)
                    }
                } catch ( e:Exception) {
                    // Every failure resets the flag and still reports false, so a listener is
                    // called on both success and failure.
                    LogTool.d("registerDevice error:" + e.message)
                    isConnected = false
                    registerListener?.onConnected(false)
                }
            })
        }

        /**
         * Debug user Auth
         * @param userid String
         */
        fun userIdAuth(userid: String?){
            // Checked on the caller's thread, so a registration still in progress means this
            // request is skipped rather than queued.
            if (isConnected != true){
                LogTool.d("userIdAuth skipped, not connected")
                return
            }
            LogTool.i("userIdAuth userid:"+userid)
            ZenApp.sDKHandler.post(Runnable {
                try {
                    val requestContent = JSONObject()
                    //userid(用户唯一id),appname(应用名称),packagename(应用包名)
                    requestContent.put("userid", userid)
                    requestContent.put("packagename", ZenApp.application?.packageName)
                    requestContent.put("appname", getApplicationName(ZenApp.application!!))
                    // Sends isBeta as true whenever ZenApp.isProduction is false.
                    requestContent.put("isBeta", !ZenApp.isProduction)
                    LogTool.d("userId[$userid]  Auth requestContent:$requestContent")
                    val responseContent = SimpleHTTP.postJsonToUrl(
                        null,
                        requestContent.toString(),
                        GM_UID_AUTH_URL,
                        zContentEncryptor
                    )
                    // The reply is only logged; nothing is stored or returned to the caller.
                    LogTool.d("userId[$userid]  Auth responseContent:$responseContent")
                } catch (e: Exception) {
                    LogTool.e("userId[$userid]  Auth error:" + e.message)
                }
            })
        }

        /**
         * Show debug view when connected gmserver
         * @param activity Activity
         */
        fun showDebugView(activity: Activity){
            // Only an explicit false stops here, unlike the != true check in userIdAuth; init
            // makes the flag false before this can run.
            if (isConnected == false) {
                return
            }
            ZenApp.sDKHandler.post(Runnable {
                try {
                    val requestContent = JSONObject()
                    requestContent.put("packagename", ZenApp.application?.packageName)
                    // A null application makes the !! throw, which the catch below swallows.
                    requestContent.put("appname", getApplicationName(ZenApp.application?.applicationContext!!))
                    val responseContent = SimpleHTTP.postJsonToUrl(
                        null,
                        requestContent.toString(),
                        GM_DEBUG_SHOW_URL,
                        zContentEncryptor
                    )
                    if (responseContent == null || responseContent.isEmpty()) {
                        LogTool.d(
                            "packagename:[" + ZenApp.application?.packageName + "]  showDebugView failed!!!"
                        )
                        return@Runnable
                    }

                    val respJsonObject: JsonObject =
                        JsonParser.parseString(responseContent) as JsonObject
                    // Only msg "openDebugView" opens the view, and it opens on the SDK handler
                    // thread. Any other msg still logs success.
                    if (respJsonObject["msg"].asString.equals("openDebugView")) {
                        ZenApp.moduleManager.showDebugView(activity)
                    }
                    LogTool.d(
                        "packagename:[" + ZenApp.application?.packageName + "]  auth debug config success!!!"
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        }


        //私有方法
        private fun getContentEncryptor(): ZContentEncryptor? {
            // Local variable that shadows the companion field of the same name.
            var zContentEncryptor: ZContentEncryptor? = null
            try {
                zContentEncryptor = ZContentEncryptor(
                    EncryptUtils.getPublicKey(mPubKeyArray),
                    EncryptUtils.getPrivateKey(mPriKeyArray),
                    EncryptUtils.verify(Instituation.I)
                )
            } catch (e: Exception) {
                // Any exception from key setup or verify leaves the result null.
                e.printStackTrace()
            }
            return zContentEncryptor
        }

        private fun getApplicationName(context: Context): String {
            val applicationInfo: ApplicationInfo = context.applicationInfo
            val stringId = applicationInfo.labelRes
            // A labelRes of 0 means there is no label resource, so the literal label is used; a
            // null literal label becomes the text "null".
            return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
                stringId
            )
        }
    }
}
