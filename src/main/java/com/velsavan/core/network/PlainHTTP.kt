/*
 * Implements HTTPCall on HttpURLConnection. GETs read the whole response body as text. POSTs send
 * a JSON string that may first be encrypted by a ZContentEncryptor and then gzipped, and the reply
 * goes through the same steps in reverse. All three postJsonToUrlSync overloads funnel into the
 * one that takes an encryptor, and postJsonToUrl just runs it on ZenApp.executorService and turns
 * its Result into a callback. The sync methods block the calling thread, the async ones return at
 * once, and errors come back as Result.failure or onHTTPFailure instead of being thrown.
 */
package com.velsavan.core.network

import android.text.TextUtils
import com.google.gson.JsonParser
import com.velsavan.core.LogTool
import com.velsavan.core.ZenApp
import com.velsavan.core.security.EncryptManager
import com.velsavan.core.security.ZContentEncryptor
import com.velsavan.core.util.DebuggingUtil
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class PlainHTTP : HTTPCall {
    override fun getJsonFromUrl(
        urlWithParams: String,
        callback: HTTPCallback
    ) {
        // Runs on an executor thread, so getJsonFromUrl returns before the request starts and the
        // callback fires on that worker thread. Any exception goes to onHTTPFailure, including the
        // IOException HttpURLConnection raises from inputStream for an error status such as 404.
        ZenApp.executorService.submit {
            var conn: HttpURLConnection? = null
            try {
                val url = URL(urlWithParams)
                conn = url.openConnection() as HttpURLConnection
                // No charset is given, so the platform default is used; read() yields one char as
                // an Int, or -1 at end of stream.
                val inputStreamReader =
                    InputStreamReader(conn.inputStream)
                var data =
                    inputStreamReader.read()
                val contentBuilder = StringBuilder()
                // The next char is read before the current one is appended, so the loop stops
                // right after the last real char and never appends the -1 sentinel.
                while (data != -1) {
                    val current = data.toChar()
                    data =
                        inputStreamReader.read()
                    contentBuilder.append(current)
                }
                callback.onHTTPResponse(
                    HTTPResult(
                        conn.responseCode,
                        contentBuilder.toString()
                    )
                )
            } catch (e: Exception) {
                callback.onHTTPFailure(e)
            } finally {
                // Runs on success and failure alike; the response code was already read above, so
                // disconnecting here loses nothing.
                conn?.disconnect()
            }
        }
    }

    /**
     * Writes the whole body and closes the stream; errors are only printed, not rethrown, so
     * postJsonToUrlSync carries on to read the response.
     */
    private fun writeContentToConnection(conn: HttpURLConnection?, content: ByteArray?) {
        try {
            // A null conn throws here, and the catch below absorbs that as well.
            val out = conn!!.outputStream
            out.write(content)
            out.flush()
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Defaults to no encryption and to the gzip flag from ZenApp.coreSetting, which is null when
     * coreSetting is null.
     */
    override fun postJsonToUrlSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
    ): Result<HTTPResult> {
        return postJsonToUrlSync(headerProps, json, url, false, ZenApp.coreSetting?.isGZipEnabled)
    }

    override fun postJsonToUrlSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        withEncryption: Boolean,
        isGZipEnabled: Boolean?
    ): Result<HTTPResult> {
        // With withEncryption set, this passes the encryptor held by the EncryptManager singleton.
        // Otherwise it passes null, which turns off both request encryption and response
        // decryption.
        return postJsonToUrlSync(
            headerProps,
            json,
            url,
            if (withEncryption) EncryptManager.getInstance().contentEncryptor else null,
            isGZipEnabled
        )
    }

    /**
     * Order matters: caller headers, then fixed headers, then encrypt, then gzip on the way out;
     * on the way back, decompress and then decrypt. Any exception is logged and returned as
     * Result.failure, including an error status that makes inputStream throw.
     */
    override fun postJsonToUrlSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        zContentEncryptor: ZContentEncryptor?,
        isGZipEnabled: Boolean?
    ): Result<HTTPResult> {

        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            // Caller headers go first, so the Content-Type, platform and z-sdk values set below
            // replace any caller value for those keys.
            if (headerProps != null && headerProps.isNotEmpty()) {
                for (header in headerProps.entries) {
                    conn.setRequestProperty(header.key, header.value)
                }
            }
            conn.requestMethod = "POST"
            // 打开读写属性，默认均为false
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("platform", "android")
            if (ZenHTTP.isZSdkHeaderEnabled)
                conn.setRequestProperty("z-sdk", ZenApp.sdkVersion)

            // 1st encrypt
            var content = json
            // usedContentEnc records whether the body really went out encrypted, and later decides
            // whether the reply is decrypted.
            var usedContentEnc = zContentEncryptor != null
            if (usedContentEnc) {
                val encodedContent: String = zContentEncryptor!!.encryptContent(content)
                // An empty result from encryptContent falls back to the plain JSON. The
                // z-content-encrypted header is then not sent and the reply is not decrypted.
                usedContentEnc = if (!TextUtils.isEmpty(encodedContent)) {
                    // encryption ok
                    content = encodedContent
                    conn.setRequestProperty("z-content-encrypted", "true")
                    true
                } else {
                    // do not use the encryption
                    false
                }
            }

            // 2nd zip
            val useZip =
                ZenApp.coreSetting?.isGZipEnabled == true || isGZipEnabled == true
            // Gzip is on if either the global setting or the argument is true, so passing false
            // cannot turn it off while the setting is on. z-accept-encoding is sent whenever gzip
            // is on, even when this body goes out plain.
            if (useZip) {
                conn.setRequestProperty("z-accept-encoding", "gzip")
            }
            // length counts UTF-16 chars, not bytes: a 1025-char body is gzipped, a 1024-char one
            // is not, and 600 Chinese chars (about 1800 UTF-8 bytes) still go plain. After
            // encryption the check applies to the encrypted text.
            if (useZip && content.length > 1024) { // gzip if length > 1024, else send plain
                conn.setRequestProperty("Content-Encoding", "gzip")
                val origin = content.toByteArray(
                    charset("UTF-8")
                )
                // Content-Encoding was set before writing because request headers cannot change
                // once the output stream has connected; only the bytes from gzip(origin) are
                // written.
                val gzip = gzip(origin)
                writeContentToConnection(conn, gzip)
                if (DebuggingUtil.getHttpDebuggingEnabled()) {
                    LogTool.d(
                        "tortanix", "post json with gzip enabled: " + origin.size + " bytes" + " => " + gzip.size + " bytes."
                    )
                }
            } else writeContentToConnection(
                conn,
                content.toByteArray(charset("UTF-8"))
            )


            // Opening the output stream above already connected, so this call is ignored.
            conn.connect()
            // The server's Content-Encoding header picks the decoding, not useZip, so a gzip reply
            // is handled even when the request went out plain.
            val respBody = if ("gzip" == conn.contentEncoding) {
                gzipDecompress(conn.inputStream)
            } else {
                val inputStreamReader = InputStreamReader(conn.inputStream)

                var data = inputStreamReader.read()
                val contentBuilder = StringBuilder()
                while (data != -1) {
                    val current = data.toChar()
                    data = inputStreamReader.read()
                    contentBuilder.append(current)
                }
                contentBuilder.toString()
            }
            // Only an encrypted request expects an encrypted reply. The body must then parse as a
            // JSON object, because asJsonObject throws otherwise, and decryptJsonObject turns it
            // into the result string.
            val resultString: String = if (usedContentEnc && zContentEncryptor != null) {
                val jsonElement = JsonParser.parseString(respBody)
                zContentEncryptor.decryptJsonObject(jsonElement.asJsonObject)
            } else {
                respBody
            }
            return Result.success(HTTPResult(conn.responseCode, resultString))
        } catch (e: Exception) {
            e.printStackTrace()
            LogTool.e("Http error: ", e.localizedMessage)
            return Result.failure(e)
        }
    }

    /**
     * Calls the three-argument postJsonToUrlSync on the executor, so encryption is off and gzip
     * follows the setting.
     */
    override fun postJsonToUrl(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        callback: HTTPCallback
    ) {
        ZenApp.executorService.submit {
            val response = postJsonToUrlSync(headerProps, json, url)
            val result = response.getOrNull()
            val error = response.exceptionOrNull()
            // A null exception means the Result succeeded, so getOrNull is non-null here; a new
            // HTTPResult is built from its code and body.
            if (error == null) {
                callback.onHTTPResponse(HTTPResult(result!!.respCode, result.body))
            } else {
                callback.onHTTPFailure(error)
            }
        }
    }

    /**
     * Same read loop as getJsonFromUrl, but it runs on the caller's thread and returns a Result
     * instead of calling back.
     */
    override fun getJsonFromUrlSync(urlWithParams: String): Result<HTTPResult> {
        var conn: HttpURLConnection? = null
        try {
            val url = URL(urlWithParams)
            conn = url.openConnection() as HttpURLConnection
            val inputStreamReader = InputStreamReader(conn.inputStream)
            var data = inputStreamReader.read()
            val contentBuilder = java.lang.StringBuilder()
            while (data != -1) {
                val current = data.toChar()
                data = inputStreamReader.read()
                contentBuilder.append(current)
            }
            return Result.success(HTTPResult(conn.responseCode, contentBuilder.toString()))
        } catch (e: Exception) {
            return Result.failure(e)
        } finally {
            conn?.disconnect()
        }
    }
}
