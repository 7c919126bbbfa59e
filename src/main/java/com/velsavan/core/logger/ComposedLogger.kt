/*
 * Passes each logging call on to a list of loggers, so one Logger reference can drive several back
 * ends. The five level methods and shareLog visit every logger in list order. exportLogFile and
 * uploadLog stop at the first logger that takes the job, so list order acts as a priority order
 * for those two. getDebugItems builds a debug menu with one row per logger. The list starts with
 * the constructor's logger and can be replaced with setLogger or extended with addLogger.
 */
package com.velsavan.core.logger

import android.content.Context
import com.velsavan.core.LogUploader
import com.velsavan.core.ui.ZenCommonListActivity
import com.velsavan.core.ui.listview.BasicInfoItem
import com.velsavan.core.ui.listview.ButtonItem
import com.velsavan.core.ui.listview.ListItem
import java.io.File

open class ComposedLogger(initialLogger: Logger): Logger {

    /**
     * List order is dispatch order, and duplicates are kept, so a logger added twice receives each
     * message twice.
     */
    val loggers: MutableList<Logger> = mutableListOf(initialLogger)

    open fun clearLoggers() {
        loggers.clear()
    }

    fun setLogger(logger: Logger) {
        // Goes through the open clearLoggers and addLogger, so subclass overrides of either also
        // apply here.
        clearLoggers()
        addLogger(logger)
    }

    open fun addLogger(logger: Logger) {
        loggers.add(logger)
    }

    override fun e(tag: String, message: String) {
        for (logger in loggers) {
            logger.e(tag, message)
        }
    }

    override fun w(tag: String, message: String) {
        for (logger in loggers) {
            logger.w(tag, message)
        }
    }

    override fun i(tag: String, message: String) {
        for (logger in loggers) {
            logger.i(tag, message)
        }
    }

    override fun d(tag: String, message: String) {
        for (logger in loggers) {
            logger.d(tag, message)
        }
    }

    override fun v(tag: String, message: String) {
        for (logger in loggers) {
            logger.v(tag, message)
        }
    }

    override fun getDebugItems(): List<ListItem> {
        val items = ArrayList<ListItem>()
        for (logger in loggers) {
            val debugItems = logger.getDebugItems()
            if (debugItems.isEmpty()) {
                items.add(BasicInfoItem(logger.javaClass.name, ""))
            } else {
                items.add(ButtonItem(logger.javaClass.name, "View") {
                    ZenCommonListActivity.startCommonListActivity(debugItems, logger.javaClass.name, it.context)
                })
            }
        }
        return items
    }

    override fun shareLog(context: Context) {
        for (logger in loggers) {
            if (logger.canShareLog()) {
                logger.shareLog(context)
            }
        }
    }

    override fun exportLogFile(): File? {
        for (logger in loggers) {
            if (logger.canExportLogFile()) {
                // Returns the first capable logger's result even if it is null, and later loggers
                // are not tried.
                return logger.exportLogFile()
            }
        }
        return null
    }

    // Stops asking further loggers once one of them has started an upload
    override fun uploadLog(logUploader: LogUploader, userId: String): Boolean {
        // Stays false when the list is empty or no logger started an upload.
        var result = false
        for (logger in loggers) {
            if (!result) {
                result = logger.uploadLog(logUploader, userId)
            }
        }
        return result
    }
}
