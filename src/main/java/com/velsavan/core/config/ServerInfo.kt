package com.velsavan.core.config

import com.velsavan.core.ZenApp
import com.velsavan.core.util.DeviceTool

/**
 * The base URLs of the SDK's servers: the SDK agent (SDK config), the ad config server and the ad
 * BI server. The manifest meta-data "com.velsavan.server.base" points all of them at one host.
 */
class ServerInfo(
    val sdkAgentServerUrl: String,
    val adConfigServerUrl: String,
    val adBiConfigServerUrl: String
) {
    companion object Servers {
        const val SERVER_BASE_KEY = "com.velsavan.server.base"

        /** The manifest's server base, or null when it is not set. */
        @JvmStatic
        fun getServerBase(): String? =
            DeviceTool.getManifestMetaDataString(ZenApp.application, SERVER_BASE_KEY)?.takeIf { it.isNotEmpty() }

        @JvmStatic
        fun getServerInfo(prod: Boolean, cn: Boolean): ServerInfo {
            val base = getServerBase()
            if (base != null) {
                return ServerInfo(base, base, base)
            }
            val env = if (prod) "" else "-beta"
            val domain = if (cn) "cn.example" else "example"
            return ServerInfo(
                "https://sdk-agent$env.$domain",
                "https://ad-config$env.$domain",
                "https://ad-bi$env.$domain"
            )
        }
    }
}
