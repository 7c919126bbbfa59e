package com.velsavan.tracking.message

import android.app.Activity
import android.net.Uri
import java.lang.ref.WeakReference

/**
 * description: Activity创建时携带其intent数据的内部消息
 */
data class ActivityCreatedMessage(
        val activity: WeakReference<Activity>,
        val intentData: Uri?
)
