/*
 * Stamps a record set with the current UTC day and accepts it only on that same day, so revenue
 * totals reset at UTC midnight rather than at local midnight.
 */
package com.velsavan.ad.tracking.recorder

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

open class DailyValidator : RecorderValidator {
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    init {
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }
    /**
     * A missing or non-string "date" entry, or any other day, makes the set invalid.
     */
    override fun checkRecordSetSignatureValid(recordSet: JsonObject): Boolean {
        try {
            val ymdElem = recordSet["date"]
            return if (ymdElem != null) {
                ymdElem.asString.equals(currentYMD)
            } else false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    override fun createNewRecordSetWithSignature(): JsonObject {
        val recordSet = JsonObject()
        recordSet.addProperty("date", currentYMD)
        return recordSet
    }

    /**
     * Declared open so a subclass can supply a different day string.
     */
    open val currentYMD: String
        get() = dateFormat.format(Date())
}
