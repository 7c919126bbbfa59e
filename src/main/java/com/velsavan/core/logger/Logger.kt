package com.velsavan.core.logger

import android.content.Context
import com.velsavan.core.LogUploader
import com.velsavan.core.ui.listview.ListItem
import java.io.File

/**
 * One destination of the SDK's log. Only the five levels are required; the rest defaults to a
 * logger that keeps nothing it could share, export or upload.
 */
interface Logger {
    fun e(tag: String, message: String)
    fun w(tag: String, message: String)
    fun i(tag: String, message: String)
    fun d(tag: String, message: String)
    fun v(tag: String, message: String)

    fun getDebugItems(): List<ListItem> = emptyList()

    fun canShareLog(): Boolean = true

    fun shareLog(context: Context) {}

    fun canExportLogFile(): Boolean = false

    fun exportLogFile(): File? = null

    fun uploadLog(logUploader: LogUploader, userId: String): Boolean = false
}
