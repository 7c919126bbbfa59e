/*
 * Keeps a running revenue total per ad type in the private SharedPreferences file
 * "zad_local_setting", stored as one JSON string under a key built from the recorder's name. Every
 * read and write goes through loadRecordSet. That method asks the RecorderValidator whether the
 * stored set is still current and otherwise starts a fresh signed set. Totals therefore reset
 * whenever the validator's signature changes, which for DailyValidator is the UTC day. Recorders
 * created with the same name share the same stored data.
 */
package com.velsavan.ad.tracking.recorder

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velsavan.ad.common.AdConstant
import com.velsavan.core.LogTool

class AdRevenueTimeRecorder(
    val name: String,
    val validator: RecorderValidator,
    val context: Context
) {
    private val logTag: String
    val storeKey: String
    /**
     * Returns 0.0 when the type has no entry, when the stored set was replaced as stale, or when
     * the value cannot be read as a number.
     */
    fun getDailyRevenueForType(type: String): Double {
        var value = 0.0
        try {
            val sp = context.getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE)
            val recordSet = loadRecordSet(sp)
            val revenueElem = recordSet[type]
            if (revenueElem != null) {
                value = revenueElem.asDouble // may throw exception
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return value
    }

    fun recordRevenueForType(revenue: Double, type: String): Boolean {
        // Zero is accepted; only negative amounts are refused.
        if (revenue < 0) {
            com.velsavan.ad.common.LogTool.e(
                logTag,
                "[$name]recordRevenue $revenue ForType $type failed, revenue must >=0"
            )
            return false
        }
        if (!AdConstant.getAllAdTypes().contains(type)) {
            com.velsavan.ad.common.LogTool.e(
                logTag,
                "[$name]recordRevenue $revenue forType $type failed, unrecognized adtype."
            )
            return false
        }
        val sp = context.getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE)
        val recordSet = loadRecordSet(sp)
        // A missing or non-numeric existing entry counts as 0.0 and is overwritten. Example: a
        // stored 0.25 plus a revenue of 0.1 writes 0.35.
        var currentRevenue = 0.0
        try {
            val revenueElem = recordSet[type]
            if (revenueElem != null) {
                currentRevenue = revenueElem.asDouble
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val newRevenue = currentRevenue + revenue
        recordSet.addProperty(type, newRevenue)
        // commit writes synchronously, so the new total is persisted before true is returned.
        sp.edit().putString(storeKey, recordSet.toString()).commit()
        LogTool.i(
            logTag,
            "record revenue $revenue for adtype $type succeed, new revenue: $newRevenue"
        )
        return true
    }

    fun loadRecordSet(sp: SharedPreferences): JsonObject {
        val recordSetStr = sp.getString(storeKey, "")
        var recordSetJsonObj: JsonObject
        try {
            val recordSetElem = JsonParser.parseString(recordSetStr)
            // A parse failure and a non-object value both yield an empty object, which the
            // validator then judges like any other set.
            recordSetJsonObj = if (recordSetElem.isJsonObject) {
                recordSetElem.asJsonObject
            } else {
                JsonObject()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            recordSetJsonObj = JsonObject()
        }
        // A stale or unsigned set is dropped in favour of a fresh signed one. A valid set is
        // deep-copied, so callers change a detached copy until they write it back.
        return if (validator.checkRecordSetSignatureValid(recordSetJsonObj)) {
            recordSetJsonObj.deepCopy()
        } else {
            validator.createNewRecordSetWithSignature()
        }
    }

    /**
     * After removal, the next load finds no stored set and starts a fresh signed one.
     */
    fun clearRevenueRecord() {
        val sp = context.getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE)
        sp.edit().remove(storeKey).commit()
        LogTool.i(logTag, "revenue record of $name is cleared.")
    }

    companion object Recorders {
        fun createDailyRecorder(name: String, context: Context): AdRevenueTimeRecorder {
            return createDailyRecorder(name, DailyValidator(), context)
        }

        fun createDailyRecorder(
            name: String,
            validator: RecorderValidator,
            context: Context
        ): AdRevenueTimeRecorder {
            LogTool.v(
                "tortanix",
                "createDailyRecorder: $name with validator: $validator in context: $context"
            )
            return AdRevenueTimeRecorder(name, validator, context)
        }

        private lateinit var defaultDailyRecorder: AdRevenueTimeRecorder

        /**
         * Builds a new recorder on every call and replaces the field. All of them use the name
         * "Default", so they share the same stored totals.
         */
        fun getDefaultDailyRecorder(context: Context): AdRevenueTimeRecorder {
            defaultDailyRecorder = createDailyRecorder("Default", context)
            return defaultDailyRecorder
        }
    }

    init {
        logTag = "AdRevenueTimeRecorder"
        // For example, the name "Default" gives the key "CurrentDayRecord_Default".
        storeKey = "CurrentDayRecord_$name"
    }
}
