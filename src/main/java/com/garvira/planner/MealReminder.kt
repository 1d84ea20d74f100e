/*
 * Holds one meal reminder and converts it to and from org.json objects. fromJson fills defaults
 * for missing keys (hour 18, minute 0, title 提醒, enabled true), so partial records still load. The
 * formatted getters build display text from the stored time and day list.
 */
package com.garvira.planner

import org.json.JSONArray
import org.json.JSONObject

// 用餐提醒
data class MealReminder(
    val id: String,
    val title: String,
    val hour: Int,
    val minute: Int,
    val repeatDays: List<Int>,    // 每周哪几天（DAY_LABELS 的下标）；空=不按周循环
    val onceDate: String? = null, // 单次日期；有值且 repeatDays 为空=只提醒这一天
    val enabled: Boolean = true,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("title", title); put("hour", hour); put("minute", minute)
        put("repeatDays", JSONArray(repeatDays))
        // onceDate is written only when set, and fromJson maps an absent or empty value back to
        // null, so a null date survives a round trip.
        if (onceDate != null) put("onceDate", onceDate)
        put("enabled", enabled)
    }

    /**
     * Pads both parts to two digits, e.g. hour 7 and minute 5 give 07:05.
     */
    val timeText get() = "%02d:%02d".format(hour, minute)

    /**
     * Branch order matters: an empty day list is a one-off, shown with its date when present.
     * Seven entries read as every day. Otherwise labels follow sorted indexes, e.g. [4, 0] lists
     * label 0 before label 4.
     */
    val repeatText get() = when {
        repeatDays.isEmpty() && onceDate != null -> "仅 $onceDate 一次"
        repeatDays.isEmpty() -> "仅一次"
        repeatDays.size == 7 -> "每天"
        else -> repeatDays.sorted().joinToString("、") { DAY_LABELS[it] }
    }

    companion object {
        fun fromJson(o: JSONObject): MealReminder {
            val days = mutableListOf<Int>()
            val arr = o.optJSONArray("repeatDays") ?: JSONArray()
            for (i in 0 until arr.length()) days.add(arr.optInt(i, 0))
            return MealReminder(
                id = o.optString("id", uid("rm")),
                title = o.optString("title", "提醒"),
                hour = o.optInt("hour", 18),
                minute = o.optInt("minute", 0),
                repeatDays = days,
                onceDate = o.optString("onceDate", "").ifEmpty { null },
                enabled = o.optBoolean("enabled", true),
            )
        }
    }
}
