/*
 * Builds each ad config endpoint by appending a fixed /api3 path to the server URL, which is read
 * from ZenApp on every call, so a changed server URL is used at once.
 */
package com.velsavan.ad.common

import com.velsavan.core.ZenApp

/**
 * The ad config server's endpoints.
 */
object Configs {
    fun getAdConfigApiUrl(): String = ZenApp.serverInfo.adConfigServerUrl + "/api3/ad_config"

    fun getAdConfigByInfoApiUrl(): String = ZenApp.serverInfo.adConfigServerUrl + "/api3/ad_config_by_info"

    fun getAdConfigListApiUrl(): String = ZenApp.serverInfo.adConfigServerUrl + "/api3/ad_config_list"

    fun getFloorsApiUrl(): String = ZenApp.serverInfo.adConfigServerUrl + "/api3/floors"
}
