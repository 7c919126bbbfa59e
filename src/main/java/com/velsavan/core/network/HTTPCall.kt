/*
 * Declares the network contract: JSON GET and POST, each either with a callback or synchronous,
 * returning Result of HTTPResult. POST variants add optional headers, an encryptor or encryption
 * flag, and a gzip flag. Two default helpers turn bytes into gzip data and a gzip stream back into
 * UTF-8 text, wrapping any failure in RuntimeException.
 */
package com.velsavan.core.network

import com.velsavan.core.security.ZContentEncryptor
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

interface HTTPCall {

    fun getJsonFromUrl(urlWithParams: String, callback: HTTPCallback)

    fun getJsonFromUrlSync(urlWithParams: String): Result<HTTPResult>

    fun postJsonToUrl(
        headerProps: Map<String, String>?, json: String, url: String, callback: HTTPCallback
    )

    fun postJsonToUrlSync(
        headerProps: Map<String, String>?, json: String, url: String
    ): Result<HTTPResult>

    fun postJsonToUrlSync(
        headerProps: Map<String, String>?,
        json: String,
        url: String,
        zContentEncryptor: ZContentEncryptor?,
        isGZipEnabled: Boolean?
    ): Result<HTTPResult>

    fun postJsonToUrlSync(headerProps: Map<String, String>?, json: String, url: String,
                                   withEncryption: Boolean, isGZipEnabled: Boolean?) : Result<HTTPResult>
    fun gzip(input: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        val gos = GZIPOutputStream(bos)
        try {
            gos.write(input)
            gos.flush()
            // Closing before toByteArray is required, because GZIPOutputStream writes its trailer
            // only on finish or close; after flush alone the bytes would be an incomplete gzip
            // stream.
            gos.close()

            return bos.toByteArray()
        } catch (e: Exception) {
            throw RuntimeException(e)
        } finally {
            // Repeats the close when write or flush threw first; closing an already closed stream
            // here is harmless, and any error from it is dropped.
            try {
                gos.close()
            } catch (ignore: Exception) {
                // NOP
            }
        }
    }

    /**
     * Null input throws RuntimeException at once; otherwise the whole stream is read into one
     * string.
     */
    fun gzipDecompress(input: InputStream?): String {
        var ris: InputStream? = null
        if (input != null) {
            ris = input
        } else {
            throw RuntimeException("Gzip InputStream is null.")
        }

        try {
            return GZIPInputStream(ris).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            throw RuntimeException(e)
        } finally {
            try {
                // Covers the case where the GZIPInputStream constructor throws on a bad header
                // before use can close anything.
                ris.close()
            } catch (ignore: Exception) {
            }
        }
    }
}
