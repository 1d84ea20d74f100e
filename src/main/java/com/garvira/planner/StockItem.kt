/*
 * Holds one stocked food item and converts it to and from org.json objects; toJson writes the
 * fields and fromJson reads them back, so a saved item round-trips through the pair.
 */
package com.garvira.planner

import org.json.JSONObject

/**
 * 食材库存条目，可与 JSON 互转。
 */
data class StockItem(
    val id: String,
    val name: String,
    val category: String,
    val stock: Int,
    val unit: String,
    val purchaseDate: String,
    val expiryDate: String,
    val warnThreshold: Int,
    val updatedAt: Long,
    val fill: String? = null,
    val reminder: RestockReminder? = null,
    val restockedAt: Long? = null,   // 上次补货时间
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("name", name); put("category", category)
        put("stock", stock); put("unit", unit)
        put("purchaseDate", purchaseDate); put("expiryDate", expiryDate)
        put("warnThreshold", warnThreshold); put("updatedAt", updatedAt)
        // Null optional fields are left out rather than written as JSON null, and fromJson reads a
        // missing key back as null.
        fill?.let { put("fill", it) }
        reminder?.let { put("reminder", it.toJson()) }
        restockedAt?.let { put("restockedAt", it) }
    }

    companion object {
        /**
         * Only id and name are required: getString throws JSONException when either is missing,
         * while the other fields fall back to defaults such as stock 0 and category "vegetable".
         * restockedAt is read only when its key exists, so an absent value stays null instead of
         * becoming 0.
         */
        fun fromJson(o: JSONObject) = StockItem(
            id = o.getString("id"), name = o.getString("name"),
            category = o.optString("category", "vegetable"),
            stock = o.optInt("stock", 0), unit = o.optString("unit", "个"),
            purchaseDate = o.optString("purchaseDate", ""),
            expiryDate = o.optString("expiryDate", ""),
            warnThreshold = o.optInt("warnThreshold", 0),
            updatedAt = o.optLong("updatedAt", 0),
            fill = o.optString("fill", "").ifEmpty { null },
            reminder = o.optJSONObject("reminder")?.let { RestockReminder.fromJson(it) },
            restockedAt = if (o.has("restockedAt")) o.getLong("restockedAt") else null,
        )
    }
}
