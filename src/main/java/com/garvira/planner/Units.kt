package com.garvira.planner

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

// 库存换算：重量以克为基准，个/瓶/袋/把/盒/根/颗/片等按整数件计。

private val UNIT_META = mapOf(
    "g" to ("weight" to 1.0),
    "斤" to ("weight" to 500.0),
    "个" to ("count" to 1.0),
    "颗" to ("count" to 1.0),
    "片" to ("count" to 1.0),
    "把" to ("count" to 1.0),
    "根" to ("count" to 1.0),
    "朵" to ("count" to 1.0),
    "条" to ("count" to 1.0),
    "盒" to ("count" to 1.0),
    "勺" to ("count" to 1.0 / 12),
    "瓶" to ("count" to 1.0),
    "袋" to ("count" to 1.0)
)

// 库存单位 → 显示单位
val STOCK_DISPLAY_UNIT = mapOf(
    "个" to "个", "瓶" to "瓶", "袋" to "袋", "把" to "把", "盒" to "盒",
    "根" to "根", "颗" to "颗", "片" to "片", "朵" to "朵", "条" to "条",
    "斤" to "斤"
)

private val FILL_RATIO = mapOf(
    "full" to 1.0, "threeQuarter" to 0.72, "half" to 0.48, "quarter" to 0.2, "empty" to 0.04
)

fun unitDim(u: String): String = UNIT_META[u]?.first ?: "count"

/**
 * Returns the dimension and the amount in base units, or null for an unknown unit: 2 斤 gives
 * weight 1000.0, and 6 勺 gives count 0.5.
 */
fun toComparable(qty: Double, u: String): Pair<String, Double>? {
    val meta = UNIT_META[u] ?: return null
    return meta.first to qty * meta.second
}

fun stockToComparable(stock: Int, u: String): Pair<String, Double>? = toComparable(stock.toDouble(), u)

// 旧版按克/勺记录的数量换算为整数件
fun legacyPiecesToCount(qty: Double, u: String): Int = when (u) {
    "g" -> maxOf(1, kotlin.math.ceil(qty / 500).toInt())
    "勺" -> maxOf(1, kotlin.math.ceil(qty / 12).toInt())
    else -> maxOf(1, kotlin.math.ceil(qty).toInt())
}
fun formatWeight(grams: Double): String {
    // Only whole multiples of 500 g from 1000 g up switch to 斤: 1500 gives 3斤, and 1200 gives
    // 1200g.
    if (grams >= 1000 && grams % 500 == 0.0) {
        val jin = grams / 500
        return (if (jin % 1 == 0.0) jin.toInt().toString() else "%.1f".format(jin)) + "斤"
    }
    return "${Math.round(grams)}g"
}

fun formatCount(n: Double): String {
    // Non-finite values print 1, and other values round up, so 0.2 prints 1.
    if (n.isNaN() || n.isInfinite()) return "1"
    return ceil(n).toInt().toString()
}

fun formatNeed(value: Double, dim: String, unit: String = "个"): String =
    if (dim == "weight") formatWeight(value) else formatCount(value) + unit

fun fillRatio(f: String): Double = FILL_RATIO[f] ?: 1.0

/**
 * Mirrors fillToPieces for 0..4 and clamps counts outside that range.
 */
fun piecesToFill(pieces: Int): String = when {
    pieces <= 0 -> "empty"
    pieces >= 4 -> "full"
    pieces == 2 -> "half"
    pieces == 3 -> "threeQuarter"
    else -> "quarter"
}

fun fillToPieces(f: String): Int = when (f) {
    "full" -> 4
    "threeQuarter" -> 3
    "half" -> 2
    "quarter" -> 1
    else -> 0
}

fun fillDown(f: String): String {
    val i = FILL_LEVELS.indexOf(f)
    return FILL_LEVELS[minOf(i + 1, FILL_LEVELS.size - 1)]
}
fun todayISO(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

fun shiftISO(iso: String, days: Int): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    // An empty or unparseable date falls back to today.
    val base = runCatching { if (iso.isNotEmpty()) sdf.parse(iso) else null }.getOrNull() ?: Date()
    val c = Calendar.getInstance().apply { time = base }
    c.add(Calendar.DATE, days)
    return sdf.format(c.time)
}

fun formatDateCN(iso: String): String {
    if (iso.isEmpty()) return "未填写"
    val p = iso.split("-")
    if (p.size < 3) return "未填写"
    return "${p[1].toIntOrNull() ?: 0}月${p[2].toIntOrNull() ?: 0}日"
}

// 距离过期天数（负数＝已过期；null＝未填写或无法解析）
fun daysUntilExpiry(iso: String): Int? {
    if (iso.isEmpty()) return null
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val d = runCatching { sdf.parse(iso) }.getOrNull() ?: return null
    // Both dates are cut to midnight so the time of day never shifts the count, and rounding
    // absorbs 23- or 25-hour days.
    val today = Calendar.getInstance().apply {
        set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH), 0, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val target = Calendar.getInstance().apply {
        time = d
        set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH), 0, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val diff = target.timeInMillis - today.timeInMillis
    return Math.round(diff / 86_400_000.0).toInt()
}

// 提醒日＝用完前 leadDays 天（不早于 from，from 缺省为今天）
fun reminderDueDate(daysUntilOut: Int, leadDays: Int, from: String? = null): String =
    shiftISO(from ?: todayISO(), maxOf(0, daysUntilOut - leadDays))

// 到了提醒日（或推迟到的日期）即需补货
fun isReminderDue(item: StockItem): Boolean {
    val r = item.reminderOrNull() ?: return false
    // A non-empty snooze date replaces the computed date.
    val dueDate = r.snoozeUntil?.takeIf { it.isNotEmpty() }
        ?: reminderDueDate(r.daysUntilOut, r.leadDays, item.purchaseDate.ifEmpty { null })
    // Zero-padded yyyy-MM-dd strings sort in date order, so plain string comparison is enough.
    return dueDate <= todayISO()
}

private fun StockItem.reminderOrNull(): RestockReminder? = reminder

// 本周周一～周日的范围文案（如 7.6 - 7.12）
fun weekRangeText(): String {
    val today = Calendar.getInstance()
    // Calendar gives Sunday=1..Saturday=7, and adding 5 mod 7 maps Monday to 0 and Sunday to 6.
    val dowMon = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7   // 周一=0 .. 周日=6
    val mon = Calendar.getInstance().apply {
        set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) - dowMon, 0, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val sun = mon.clone() as Calendar
    sun.add(Calendar.DATE, 6)
    fun md(c: Calendar) = "${c.get(Calendar.MONTH) + 1}.${c.get(Calendar.DAY_OF_MONTH)}"
    return "${md(mon)} - ${md(sun)}"
}

// 按时段问候
fun greeting(): String {
    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return when {
        h < 6 -> "夜深了，明天想吃点什么？"
        h < 11 -> "早上好，准备规划本周三餐？"
        h < 14 -> "中午好，今天的这顿还满意吗？"
        h < 18 -> "下午好，看看明天的安排。"
        else -> "晚上好，明天的晚餐想好吃什么了吗？"
    }
}

// 今天星期（周一=0 .. 周日=6）
fun todayDayIndex(): Int {
    val dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) // 周日=1..周六=7
    return if (dow == Calendar.SUNDAY) 6 else dow - 2
}
