/*
 * Holds restock reminder counts and an optional snooze value, converting them to and from JSON.
 */
package com.garvira.planner

import org.json.JSONObject

data class RestockReminder(
    val daysUntilOut: Int,
    val leadDays: Int,
    val snoozeCount: Int,
    val snoozeUntil: String? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("daysUntilOut", daysUntilOut)
        put("leadDays", leadDays)
        put("snoozeCount", snoozeCount)
        // The key is written only when set; fromJson reads a missing or empty value back as null.
        snoozeUntil?.let { put("snoozeUntil", it) }
    }

    companion object {
        /**
         * Missing keys fall back to 30, 3 and 0 respectively.
         */
        fun fromJson(o: JSONObject) = RestockReminder(
            daysUntilOut = o.optInt("daysUntilOut", 30),
            leadDays = o.optInt("leadDays", 3),
            snoozeCount = o.optInt("snoozeCount", 0),
            snoozeUntil = o.optString("snoozeUntil", "").ifEmpty { null }
        )
    }
}
