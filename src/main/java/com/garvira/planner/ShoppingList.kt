/*
 * Holds the whole shopping list with the time it was last generated, and round-trips it through
 * JSON by nesting each ShoppingLine's own toJson output in a "lines" array.
 */
package com.garvira.planner

import org.json.JSONArray
import org.json.JSONObject

/** 购物清单整体（含生成时间戳）。 */
data class ShoppingList(
    /** 上次生成时间（epoch ms）；null 未生成 */
    val generatedAt: Long?,
    val lines: List<ShoppingLine>,
) {
    fun toJson() = JSONObject().apply {
        // An absent time is written as explicit JSON null so the key is always present; on read,
        // isNull treats a null or missing key alike as never generated.
        if (generatedAt != null) put("generatedAt", generatedAt) else put("generatedAt", JSONObject.NULL)
        put("lines", JSONArray().also { a -> lines.forEach { a.put(it.toJson()) } })
    }

    companion object {
        fun fromJson(o: JSONObject): ShoppingList {
            val ls = mutableListOf<ShoppingLine>()
            // A missing "lines" array gives an empty list; a malformed entry is dropped alone.
            o.optJSONArray("lines")?.let { a ->
                for (i in 0 until a.length()) try { ls.add(ShoppingLine.fromJson(a.getJSONObject(i))) } catch (_: Exception) {}
            }
            return ShoppingList(
                generatedAt = if (o.isNull("generatedAt")) null else o.optLong("generatedAt"),
                lines = ls,
            )
        }
    }
}
