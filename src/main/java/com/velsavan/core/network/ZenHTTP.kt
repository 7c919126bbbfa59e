/*
 * Routes the app's HTTP calls through one HTTPCall, chosen by Android version when the object
 * loads and replaceable through setHttp. Sync methods block the caller and turn any failure into
 * null, returning either the body or the whole HTTPResult. Callback methods pass straight through.
 * Suspend methods wrap the callback forms with suspendCoroutine, so failures are thrown into the
 * coroutine. Each call reads http when it runs, so setHttp affects only later requests.
 */
package com.velsavan.core.network

import android.os.Build
import com.velsavan.core.LogTool
import com.velsavan.core.ZenApp
import com.velsavan.core.security.ZContentEncryptor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object ZenHTTP {

    private const val TAG = "tortanix"
    /**
     * API 21 (LOLLIPOP) and newer get OKHTTP, older devices get PlainHTTP.
     */
    private var http: HTTPCall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) OKHTTP() else PlainHTTP()

    /**
     * Read by OKHTTP and PlainHTTP on each POST to decide whether to add the z-sdk header.
     */
    var isZSdkHeaderEnabled: Boolean = true

    /**
     * Replaces the transport for all later calls; the init log still names the class chosen at
     * startup.
     */
    fun setHttp(httpCall: HTTPCall) {
        http = httpCall
    }



    /**
     * Uses the transport's three-argument overload; any exception is dropped and null returned.
     */
    fun postJsonToUrlWithResultSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
    ): String? {
        return http.postJsonToUrlSync(headerProps, json, url).getOrNull()?.body
    }

    fun postJsonToUrlWithResultSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        withEncryption: Boolean
    ): String? {
        // Gzip comes from ZenApp.coreSetting, or is null when no setting is loaded.
        return postJsonToUrlWithResultSync(headerProps, json, url, withEncryption, ZenApp.coreSetting?.isGZipEnabled)
    }

    fun postJsonToUrlWithResultSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        withEncryption: Boolean,
        isGZipEnabled: Boolean?
    ): String? {
        return http.postJsonToUrlSync(headerProps, json, url, withEncryption, isGZipEnabled).getOrNull()?.body
    }

    /**
     * Takes a caller-chosen encryptor in place of the EncryptManager one; null means no encryptor
     * is passed.
     */
    fun postJsonToUrlWithResultSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        contentEncryptor: ZContentEncryptor?,
        isGZipEnabled: Boolean?
    ): String? {
        return http.postJsonToUrlSync(headerProps, json, url, contentEncryptor, isGZipEnabled).getOrNull()?.body
    }

    fun postJsonToUrlWithHTTPResultSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
    ): HTTPResult? {
        return postJsonToUrlWithHTTPResultSync(headerProps, json, url, false, ZenApp.coreSetting?.isGZipEnabled)
    }

    /**
     * Unlike the body-only forms, this keeps the response code, but it still returns null on any
     * failure.
     */
    fun postJsonToUrlWithHTTPResultSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        withEncryption: Boolean,
        isGZipEnabled: Boolean?
    ): HTTPResult? {
        return http.postJsonToUrlSync(headerProps, json, url, withEncryption, isGZipEnabled).getOrNull()
    }
    
    /**
     * Returns at once; the callback fires on whatever thread the transport uses, which is an
     * executor worker for PlainHTTP.
     */
    fun postJsonToUrl(
        headerProps: Map<String, String>,
        json: String,
        url: String,
        callback: HTTPCallback
    ) {
        http.postJsonToUrl(headerProps, json, url, callback)
    }

    fun postJsonToUrl(json: String, url: String, callback: HTTPCallback) {
        http.postJsonToUrl(null, json, url, callback)
    }

    /**
     * suspendCoroutine gives no cancellation hook, so cancelling the caller does not stop the
     * request. The coroutine resumes on the callback's thread with the result or the exception.
     */
    suspend fun postJsonToUrl(
        json: String,
        url: String,
    ): HTTPResult {
        return suspendCoroutine {
            val cb = object : HTTPCallback {
                override fun onHTTPResponse(result: HTTPResult) {
                    it.resume(result)
                }

                override fun onHTTPFailure(e: Throwable) {
                    it.resumeWithException(e)
                }
            }
            postJsonToUrl(json, url, cb)
        }
    }

    /**
     * Same callback-to-coroutine bridge as above, with caller headers added.
     */
    suspend fun postJsonToUrl(
        headerProps: Map<String, String>,
        json: String,
        url: String,
    ): HTTPResult {
        return suspendCoroutine {
            val cb = object : HTTPCallback {
                override fun onHTTPResponse(result: HTTPResult) {
                    it.resume(result)
                }

                override fun onHTTPFailure(e: Throwable) {
                    it.resumeWithException(e)
                }
            }
            postJsonToUrl(
                headerProps,
                json,
                url,
                cb
            )
        }
    }

    /**
     * Blocks the caller for the whole GET and returns null on any failure.
     */
    fun getJsonFromUrlSync(urlWithParams: String): String? {
        return http.getJsonFromUrlSync(urlWithParams).getOrNull()?.body
    }

    /**
     * Reached only through the suspend getJsonFromUrl below.
     */
    private fun getJsonFromUrl(urlWithParams: String, callback: HTTPCallback) {
        http.getJsonFromUrl(urlWithParams, callback)
    }

    suspend fun getJsonFromUrl(
        urlWithParams: String
    ): HTTPResult {
        return suspendCoroutine {
            val cb = object : HTTPCallback {
                override fun onHTTPResponse(result: HTTPResult) {
                    it.resume(result)
                }

                override fun onHTTPFailure(e: Throwable) {
                    it.resumeWithException(e)
                }
            }
            getJsonFromUrl(urlWithParams, cb)
        }
    }

    /**
     * Kotlin runs initializers in textual order, so http is already set when this logs.
     */
    init {
        LogTool.i(TAG, "ZenHTTP use " + http.javaClass + " for sdk " + Build.VERSION.SDK_INT)
    }
}
