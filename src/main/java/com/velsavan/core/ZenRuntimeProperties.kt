package com.velsavan.core

import com.velsavan.core.util.adid.AdvertisingIdClient
import org.greenrobot.eventbus.EventBus

/**
 * The ids of this user and device that the SDK's modules share while the app runs.
 */
object ZenRuntimeProperties {

    /**
     * Each change is posted as a sticky RuntimeUserIdUpdated; ZenApp stores it for the next start.
     */
    @JvmStatic
    var userId: String? = null
        set(value) {
            val changed = field != value
            field = value
            if (changed) {
                EventBus.getDefault().postSticky(RuntimeUserIdUpdated(value))
            }
        }

    private var adjustId: String = ""

    /**
     * "" until Adjust has given its id.
     */
    @JvmStatic
    fun getAdjustId(): String = adjustId

    @JvmStatic
    fun setAdjustId(id: String?) {
        adjustId = id ?: ""
    }

    /**
     * The Google Play Services advertising id; null when it can't be read.
     */
    @JvmStatic
    fun getGpsAdid(): String? {
        return try {
            AdvertisingIdClient.getAdvertisingIdInfo(ZenApp.application).id
        } catch (e: Exception) {
            null
        }
    }

    class RuntimeUserIdUpdated(@JvmField val userId: String?)
}
