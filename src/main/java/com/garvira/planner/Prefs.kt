/*
 * Keeps taste preferences and two kinds of reminders in one private SharedPreferences file. Taste
 * fields are plain strings, meal reminders are a JSON array and the restock alarm is a JSON
 * object. Readers fall back to defaults when a key is missing or its JSON fails to parse. Each
 * meal-reminder change loads the whole list, edits it and rewrites every entry. matchesTaste reads
 * the stored taste fields to decide whether a Recipe fits.
 */
package com.garvira.planner

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** 偏好 + 提醒的轻量持久化，用 SharedPreferences+JSON 存。 */
object Prefs {
    private const val FILE = "garvira-prefs"
    private const val K_STYLE = "tasteStyle"
    private const val K_SPICY = "spicy"
    private const val K_MEAT = "meatPref"
    private const val K_AVOID = "avoid"
    private const val K_REMINDERS = "reminders"
    private const val K_RESTOCK = "restockReminder"

    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    val STYLE_OPTIONS = listOf("不挑", "家常味", "清淡", "重口", "川湘", "粤式", "江浙")
    val SPICY_OPTIONS = listOf("不辣", "微辣", "中辣", "特辣")
    val MEAT_OPTIONS = listOf("荤素均衡", "偏素", "偏荤")

    fun tasteStyle(ctx: Context): String = sp(ctx).getString(K_STYLE, "不挑") ?: "不挑"
    fun spicy(ctx: Context): String = sp(ctx).getString(K_SPICY, "不辣") ?: "不辣"
    fun meatPref(ctx: Context): String = sp(ctx).getString(K_MEAT, "荤素均衡") ?: "荤素均衡"
    /**
     * Splits on spaces, full-width commas and ASCII commas, then trims and drops blanks, so "a,,
     * b" gives [a, b]. A missing key gives an empty list.
     */
    fun avoidList(ctx: Context): List<String> = (sp(ctx).getString(K_AVOID, "") ?: "")
        .split(" ", "，", ",").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * The avoid text is stored as typed, minus outer spaces, and is split only when read. apply()
     * writes asynchronously.
     */
    fun setTaste(ctx: Context, style: String, spicy: String, meat: String, avoid: String) {
        sp(ctx).edit().putString(K_STYLE, style).putString(K_SPICY, spicy).putString(K_MEAT, meat)
            .putString(K_AVOID, avoid.trim()).apply()
    }

    /** 菜名含忌口关键词则排除；不辣则排除食材含辣椒/花椒/胡椒的菜。 */
    fun matchesTaste(ctx: Context, r: Recipe): Boolean {
        // Any avoid keyword found as a substring of the recipe name rejects the recipe.
        for (kw in avoidList(ctx)) if (kw.isNotEmpty() && r.name.contains(kw)) return false
        // A stored value missing from SPICY_OPTIONS gives -1, which is raised to 0 and so treated
        // like the first option.
        val s = SPICY_OPTIONS.indexOf(spicy(ctx)).coerceAtLeast(0)
        for (ing in r.ingredients) {
            if (ing.name.contains("辣椒") || ing.name.contains("花椒") || ing.name.contains("胡椒"))
                // The first ingredient containing any of the three pepper words decides the
                // result. It passes only when the spicy index is above 0.
                return s > 0 // 想吃辣就放行，否则排除
        }
        return true
    }

    // --- 用餐提醒 ---
    fun reminders(ctx: Context): List<MealReminder> {
        // One malformed entry makes fromJson throw, and the whole list then reads as empty.
        return try {
            val raw = sp(ctx).getString(K_REMINDERS, null) ?: return emptyList()
            val arr = JSONArray(raw)
            List(arr.length()) { MealReminder.fromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) { emptyList() }
    }

    private fun writeReminders(ctx: Context, list: List<MealReminder>) {
        val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
        sp(ctx).edit().putString(K_REMINDERS, arr.toString()).apply()
    }

    fun saveReminder(ctx: Context, r: MealReminder) {
        // Drops any entry with the same id and appends the new one. Ids stay unique, and an edited
        // reminder moves to the end.
        val list = reminders(ctx).filterNot { it.id == r.id }.toMutableList()
        list.add(r); writeReminders(ctx, list)
    }
    fun deleteReminder(ctx: Context, id: String) = writeReminders(ctx, reminders(ctx).filterNot { it.id == id })
    /**
     * An unknown id leaves the list unchanged, but it is still rewritten.
     */
    fun setEnabled(ctx: Context, id: String, enabled: Boolean) =
        writeReminders(ctx, reminders(ctx).map { if (it.id == id) it.copy(enabled = enabled) else it })

    // --- 补货提醒 ---
    fun restockReminder(ctx: Context): RestockAlarm {
        return try {
            // Missing fields default to disabled at 18:00. Unparseable JSON gives a default
            // RestockAlarm.
            val raw = sp(ctx).getString(K_RESTOCK, null) ?: return RestockAlarm()
            val o = JSONObject(raw)
            RestockAlarm(o.optBoolean("enabled", false), o.optInt("hour", 18), o.optInt("minute", 0))
        } catch (e: Exception) { RestockAlarm() }
    }

    /**
     * Hour and minute are stored without a range check.
     */
    fun setRestockReminder(ctx: Context, enabled: Boolean, hour: Int, minute: Int) {
        val o = JSONObject().apply { put("enabled", enabled); put("hour", hour); put("minute", minute) }
        sp(ctx).edit().putString(K_RESTOCK, o.toString()).apply()
    }
}
