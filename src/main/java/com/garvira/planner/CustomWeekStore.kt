/*
 * Keeps a single week template as a JSON string in private SharedPreferences. encode and decode
 * convert between the list of day maps and that JSON, and the editor also uses them for its
 * in-memory draft.
 */
package com.garvira.planner

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 自定义一周模板：只存一份，7 天 × 餐位 → 菜谱 id 列表，JSON 存本机。 */
object CustomWeekStore {
    private const val FILE = "garvira-custom-week"
    private const val K_PLAN = "plan"

    private fun sp() = App.ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** 没存过或数据损坏时返回 null */
    fun load(): List<Map<String, List<String>>>? {
        val raw = sp().getString(K_PLAN, null) ?: return null
        // Any parse failure, including a day entry that is not an object, reads as no saved
        // template.
        return try { decode(raw) } catch (e: Exception) { null }
    }

    fun hasSaved(): Boolean = load() != null

    fun save(plan: List<Map<String, List<String>>>) {
        // apply writes in the background, while the in-memory preferences see the new value
        // immediately.
        sp().edit().putString(K_PLAN, encode(plan)).apply()
    }

    /** 周菜单 ⇄ JSON：[{餐位: [菜谱 id…]}, …] */
    fun encode(plan: List<Map<String, List<String>>>): String = JSONArray().also { arr ->
        plan.forEach { day -> arr.put(JSONObject().apply { day.forEach { (slot, ids) -> put(slot, JSONArray(ids)) } }) }
    }.toString()

    fun decode(raw: String): List<Map<String, List<String>>> {
        val arr = JSONArray(raw)
        return List(arr.length()) { d ->
            val o = arr.getJSONObject(d)
            o.keys().asSequence().associateWith { slot ->
                val ids = o.getJSONArray(slot)
                List(ids.length()) { ids.getString(it) }
            }
        }
    }
}
