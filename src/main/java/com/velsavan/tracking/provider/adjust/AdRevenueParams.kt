package com.velsavan.tracking.provider.adjust

import com.google.gson.JsonObject
import com.velsavan.tracking.model.po.TKEvent

// Read the parameters of the ad module's "<adType>_revenue_paid" events for Adjust's ad revenue.

// Adjust's names of the mediation SDKs whose revenue it takes, by the ad module's provider names.
private val AD_REVENUE_SOURCES = mapOf("max" to "applovin_max_sdk")

private fun mediationInfo(event: TKEvent): JsonObject? {
    val info = event.parameters.get("mediationInfo")
    return if (info != null && info.isJsonObject) info.asJsonObject else null
}

private fun stringParam(json: JsonObject?, key: String): String? {
    val value = json?.get(key)
    return if (value != null && value.isJsonPrimitive) value.asString else null
}

internal fun getSource(event: TKEvent): String? =
    stringParam(mediationInfo(event), "provider")?.let { AD_REVENUE_SOURCES[it] }

internal fun getRevenue(event: TKEvent): Double? {
    val revenue = event.parameters.get("revenue")
    return if (revenue != null && revenue.isJsonPrimitive) revenue.asDouble else null
}

internal fun getAdNetwork(event: TKEvent): String? = stringParam(mediationInfo(event), "networkName")

internal fun getUnit(event: TKEvent): String? = stringParam(event.parameters, "adunit")

internal fun getPlacement(event: TKEvent): String? = stringParam(event.parameters, "slot")
