/*
 * Represents one shopping-list row and converts it to and from an org.json JSONObject keyed by the
 * field names; toJson writes every field, and fromJson reads them back with defaults for all but
 * id and name.
 */
package com.garvira.planner

import org.json.JSONObject

/**
 * 购物清单中的一行。
 */
data class ShoppingLine(
    val id: String,
    val name: String,
    val category: String,
    val needQty: Double,
    val unit: String,
    /** 本周需要 */
    val required: Double,
    /** 已备好 */
    val stocked: Double,
    val bought: Boolean,
    /** 是否手动加入/编辑产生的 */
    val manual: Boolean = false,
) {
    fun toJson() = JSONObject().apply {
        put("id", id); put("name", name); put("category", category)
        put("needQty", needQty); put("unit", unit)
        put("required", required); put("stocked", stocked)
        put("bought", bought); put("manual", manual)
    }

    companion object {
        /**
         * getString throws when id or name is missing, and ShoppingList.fromJson catches that and
         * drops the entry; any other absent key falls back to its default here.
         */
        fun fromJson(o: JSONObject) = ShoppingLine(
            id = o.getString("id"),
            name = o.getString("name"),
            category = o.optString("category", "vegetable"),
            needQty = o.optDouble("needQty", 1.0),
            unit = o.optString("unit", "个"),
            required = o.optDouble("required", 0.0),
            stocked = o.optDouble("stocked", 0.0),
            bought = o.optBoolean("bought", false),
            manual = o.optBoolean("manual", false),
        )
    }
}
