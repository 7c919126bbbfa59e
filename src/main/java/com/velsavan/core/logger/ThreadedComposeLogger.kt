/*
 * Runs every call of a ComposedLogger on one background HandlerThread instead of the caller's
 * thread. Each override posts its super call to the handler, and a single looper handles posts in
 * order. So calls take effect in the order they were made: an addLogger or clearLoggers posted
 * before a log call is applied before that log is written.
 */
package com.velsavan.core.logger

import android.content.Context
import android.os.Handler
import android.os.HandlerThread

class ThreadedComposeLogger(initialLogger: Logger) : ComposedLogger(initialLogger) {

    val thread by lazy { HandlerThread("logger_thread") }
    // Starts the logger thread on first use and posts all calls to it
    val handler by lazy { thread.start(); Handler(thread.looper) }
    override fun clearLoggers() {
        handler.post {
            super.clearLoggers()
        }
    }

    override fun addLogger(logger: Logger) {
        handler.post {
            super.addLogger(logger)
        }
    }

    override fun v(tag: String, message: String) {
        handler.post {
            super.v(tag, message)
        }
    }

    override fun d(tag: String, message: String) {
        handler.post {
            super.d(tag, message)
        }
    }

    override fun i(tag: String, message: String) {
        handler.post {
            super.i(tag, message)
        }
    }

    override fun w(tag: String, message: String) {
        handler.post {
            super.w(tag, message)
        }
    }

    override fun e(tag: String, message: String) {
        handler.post {
            super.e(tag, message)
        }
    }

    /**
     * Sharing is also queued, so the shared log includes every message posted before this call;
     * the context is held by the queued task until it runs.
     */
    override fun shareLog(context: Context) {
        handler.post {
            super.shareLog(context)
        }
    }
}
