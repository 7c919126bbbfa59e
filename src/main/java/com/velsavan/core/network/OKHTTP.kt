/*
 * Sends JSON POST and GET requests through an OkHttp client and wraps each reply's status code and
 * body in an HTTPResult. The synchronous POST overloads all lead to the one taking a
 * ZContentEncryptor. That one can encrypt the payload, flag or compress it with gzip, send it,
 * then undo gzip and encryption on the reply. Synchronous calls return a Result holding any thrown
 * exception, while asynchronous ones enqueue the call and report to an HTTPCallback. Only the
 * synchronous POST path adds the z-sdk header, encryption, gzip and debug logging.
 */
package com.velsavan.core.network

import android.text.TextUtils
import com.google.gson.JsonParser
import com.velsavan.core.LogTool
import com.velsavan.core.ZenApp
import com.velsavan.core.security.EncryptManager
import com.velsavan.core.security.ZContentEncryptor
import com.velsavan.core.util.DebuggingUtil
import java.io.IOException
import java.nio.charset.Charset
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class OKHTTP (
	val client: OkHttpClient = OkHttpClient()
) : HTTPCall {
	private val MEDIA_TYPE_APPLICATION_JSON = MediaType.parse("application/json; charset=utf-8")

	/**
	 * Defaults to no encryption and takes the gzip flag from the global core setting, which may be
	 * null.
	 */
	override fun postJsonToUrlSync(headerProps: Map<String, String>?, json: String, url: String): Result<HTTPResult> =
		postJsonToUrlSync(headerProps, json, url, false, ZenApp.coreSetting?.isGZipEnabled)

	override fun postJsonToUrlSync(
		headerProps: Map<String, String>?,
		json: String,
		url: String,
		withEncryption: Boolean,
		isGZipEnabled: Boolean?
	): Result<HTTPResult> {
		// A null encryptor makes the next overload send the JSON as plain text.
		val encryptor = if (withEncryption) EncryptManager.getInstance().getContentEncryptor() else null
		return postJsonToUrlSync(headerProps, json, url, encryptor, isGZipEnabled)
	}

	override fun postJsonToUrlSync(
		headerProps: Map<String, String>?,
		json: String,
		url: String,
		zContentEncryptor: ZContentEncryptor?,
		isGZipEnabled: Boolean?
	): Result<HTTPResult> {
		try {
			val requestBuilder = Request.Builder()
			if (ZenHTTP.isZSdkHeaderEnabled) requestBuilder.addHeader("z-sdk", ZenApp.sdkVersion)
			var encrypted = false
			var payload = json

			// 进行内容加密,并且记录是否加密成功了
			if (zContentEncryptor != null) {
				val encryptedContent: String = zContentEncryptor.encryptContent(json)
				// An empty encryption result falls back to the plain JSON and omits the encrypted
				// header, so the reply is only decrypted if the server flags it.
				if (!TextUtils.isEmpty(encryptedContent)) {
					encrypted = true
					payload = encryptedContent
					requestBuilder.addHeader("z-content-encrypted", "true")
				}
			}

			// 检查是否需要gzip压缩
			var gzip = (ZenApp.coreSetting?.isGZipEnabled ?: false) || (isGZipEnabled == true)
			// Gzip is on if either the global setting or the argument is true, but only payloads
			// over 1024 characters are compressed. A 1024-character payload is sent as is, yet
			// still carries z-accept-encoding.
			if (gzip) requestBuilder.addHeader("z-accept-encoding", "gzip")
			if (gzip && payload.length > 1024) {
				val body = this.gzip(payload.toByteArray(Charset.forName("UTF-8")))
				val requestBody = RequestBody.create(MEDIA_TYPE_APPLICATION_JSON, body)
				requestBuilder.method("POST", requestBody).url(url)
				requestBuilder.addHeader("Content-Encoding", "gzip")
			} else {
				val requestBody = RequestBody.create(MEDIA_TYPE_APPLICATION_JSON, payload)
				requestBuilder.method("POST", requestBody).url(url)
			}
			// added one by one so the headers set above are kept
			if (headerProps != null) headerProps.forEach { (name, value) -> requestBuilder.addHeader(name, value) }
			// Appended after the caller's headers, alongside the media type already set on the
			// body.
			requestBuilder.addHeader("Content-Type", "application/json")

			val request = requestBuilder.build()

			//如果开启了HTTP数据调试,在此输出被发送出去的post data
			if (DebuggingUtil.getHttpDebuggingEnabled()) {
				// Logs the payload after encryption, so it may be ciphertext.
				LogTool.d(TAG, "Sending http req: $payload")
			}

			val response = client.newCall(request).execute()

			// 检查Response中是否是压缩包数据?
			gzip = "gzip" == response.header("Content-Encoding")
			// Chosen only when the reply's Content-Encoding is exactly "gzip".
			val responseStr = if (gzip) {
				val inputStream = response.body()?.byteStream()
				gzipDecompress(inputStream)
			} else {
				// Calling toString on a missing body gives the text "null" rather than null.
				response.body()?.string().toString()
			}

			//如果开启了HTTP数据调试,在此输出返回的数据
			if (DebuggingUtil.getHttpDebuggingEnabled()) {
				LogTool.d(TAG, "Get http resp: $responseStr")
			}

			// 对内容进行解密
			var finalResponseStr = responseStr
			// Runs if the request was encrypted or the server sets z-content-encrypted, but only
			// with an encryptor at hand. A reply that is not a JSON object throws here and ends as
			// a failure.
			if ((encrypted || response.header("z-content-encrypted") != null) && zContentEncryptor != null) {
				val json = JsonParser.parseString(responseStr).asJsonObject
				finalResponseStr = zContentEncryptor.decryptJsonObject(json)
			}

			// Non-2xx codes still count as success, and the caller must check the code.
			return Result.success(HTTPResult(response.code(), finalResponseStr))
		} catch (e: Exception) {
			e.printStackTrace()
			// Any exception from building, sending, decompressing or decrypting is returned rather
			// than thrown.
			return Result.failure(e)
		}
	}

	/**
	 * A null map yields an empty header set.
	 */
	private fun toHeaders(headerProps: Map<String, String>?): Headers {
		val hb = Headers.Builder()
		headerProps?.map { hb.add(it.key, it.value) }
		return hb.build()
	}

	override fun postJsonToUrl(
		headerProps: Map<String, String>?,
		json: String,
		url: String,
		callback: HTTPCallback
	) {
		val requestBody = RequestBody.create(MEDIA_TYPE_APPLICATION_JSON, json)
		val requestBuilder = Request.Builder().method("POST", requestBody).url(url)
		// headers() replaces everything set so far, so Content-Type must be added after it.
		if (headerProps != null) requestBuilder.headers(toHeaders(headerProps))
		requestBuilder.addHeader("Content-Type", "application/json")
		val request = requestBuilder.build()
		// The callbacks run on OkHttp's dispatcher threads, not the caller's.
		client.newCall(request).enqueue(object : Callback {
			override fun onFailure(call: Call, e: IOException) {
				callback.onHTTPFailure(e)
			}

			override fun onResponse(call: Call, response: Response) {
				// The body is passed on raw, with no gzip or decryption handling.
				callback.onHTTPResponse(HTTPResult(response.code(), response.body()?.string()))
			}
		})
	}

	override fun getJsonFromUrlSync(urlWithParams: String): Result<HTTPResult> {
		try {
			// No custom headers are sent, so any query must already be in the URL.
			val request = Request.Builder().method("GET",null).url(urlWithParams).build()
			val response = client.newCall(request).execute()
			return Result.success(HTTPResult(response.code(), response.body()?.string()))
		} catch (e: Exception) {
			e.printStackTrace()
			return Result.failure(e)
		}
	}

	override fun getJsonFromUrl(urlWithParams: String, callback: HTTPCallback) {
		val request = Request.Builder().method("GET",null).url(urlWithParams).build()
		client.newCall(request).enqueue(object : Callback {
			override fun onFailure(call: Call, e: IOException) {
				callback.onHTTPFailure(e)
			}

			override fun onResponse(call: Call, response: Response) {
				callback.onHTTPResponse(HTTPResult(response.code(), response.body()?.string()))
			}
		})
	}

	companion object {
		/**
		 * Tag for the debug logs of sent and received data.
		 */
		private const val TAG = "OKHTTP"
	}
}
