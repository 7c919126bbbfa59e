/*
 * Forwards each level to the matching android.util.Log call with tag and message unchanged. It
 * keeps nothing and answers false to canShareLog.
 */
package com.velsavan.core.logger

import android.util.Log

/**
 * Writes to the platform log; the logger LogTool starts with.
 */
class LogcatLogger : Logger {
    override fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    override fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    override fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    override fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    override fun v(tag: String, message: String) {
        Log.v(tag, message)
    }

    override fun canShareLog(): Boolean = false
}
