/*
 * Interface for uploading a user's log file and reporting success through a callback.
 */
package com.velsavan.core

import java.io.File

interface LogUploader {
    fun uploadLog(userId: String?, file: File?, completeListener: CompleteListener?)

    fun isLogUploadEnabledByRemoteConfig():Boolean

    interface CompleteListener {
        fun onComplete(isSuccess: Boolean)
    }
}
