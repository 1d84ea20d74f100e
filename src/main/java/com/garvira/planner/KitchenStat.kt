/*
 * Shows a bottom sheet with the details behind one kitchen statistic of the week plan. It also
 * works out which quantity dimension a shopping line uses. showKitchenStat walks the 7-day by
 * meal-slot plan once, collecting each slot's recipes and a map from ingredient name to the
 * recipes that use it. It then splits those names by whether stock has an entry with the same
 * name, and the kind string picks which list to render. The shopping-list branch uses dimOf to
 * format each line's quantity.
 */
package com.garvira.planner

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

/**
 * PlanPage「厨房联动」统计格的明细 sheet：
 *   mealCount 本周每天每餐的菜；haveIt 本周要用、家里有的食材（含库存量）；
 *   missIt 本周要用、家里没有的食材；todo 采购清单里的每一行。
 * 口径与 PlanPage.kitchenLink 的计数一致。
 */
fun showKitchenStat(act: MainActivity, kind: String) {
    val ctx = act
    val store = act.store
    // 本周的菜（按天、餐位）与用到的食材 → 哪些菜要用
    val week = mutableListOf<Triple<Int, String, List<Recipe>>>()
    // LinkedHashMap keeps first-use order (day first, then slot), so have and miss list
    // ingredients in plan order. Each recipe name is stored once per ingredient, even when the
    // recipe fills several slots.
    val needed = LinkedHashMap<String, MutableList<String>>()
    for (d in 0 until 7) for (slot in MEAL_SLOTS) {
        // Recipe ids that the store cannot find are dropped without notice.
        val rs = (store.data.weekPlan[d][slot] ?: emptyList()).mapNotNull { store.recipeById(it) }
        if (rs.isNotEmpty()) week.add(Triple(d, slot, rs))
        for (r in rs) for (n in r.ingredients) needed.getOrPut(n.name) { mutableListOf() }.let { if (r.name !in it) it.add(r.name) }
    }
    // Stock can hold several entries with the same name, and grouping keeps them all so the amount
    // text can join them.
    val stockByName = store.data.stock.groupBy { it.name }
    // Matching is by exact name only, whatever the amount, so an entry with zero stock still
    // counts as have.
    val have = needed.keys.filter { it in stockByName }
    val miss = needed.keys.filter { it !in stockByName }
    val lines = store.data.shopping.lines

    val box = col(ctx)
    // Declared before the sheet exists so that goButton's click handler can dismiss it; it is
    // assigned on the last line.
    var dialog: Dialog? = null
    fun head(title: String, sub: String) = push(box, cardHead(ctx, title, sub), 0f)
    fun empty(text: String) = push(box, tv(ctx, text, 13f, Res.color(ctx, R.color.muted_foreground)).apply {
        gravity = Gravity.CENTER; setPadding(0, Dp.dp(ctx, 18f), 0, Dp.dp(ctx, 18f))
    }, 12f)
    fun item(name: String, right: String, sub: String?, done: Boolean = false) = push(box, row(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
        val p = Dp.dp(ctx, 12f); setPadding(p, Dp.dp(ctx, 10f), p, Dp.dp(ctx, 10f))
        background = Bg.round(Res.color(ctx, R.color.muted), 12f, ctx = ctx)
        addView(col(ctx).apply {
            addView(tv(ctx, name, 14f, Res.color(ctx, if (done) R.color.muted_foreground else R.color.ink), true))
            if (sub != null) addView(tv(ctx, sub, 11f, Res.color(ctx, R.color.ink_soft)).apply { setPadding(0, Dp.dp(ctx, 3f), 0, 0) })
        }, v(ctx, 0, WRAP_CONTENT, 1f))
        if (done) { addView(tag(ctx, "已买", TagTone.LEAF)); addView(hGap(ctx, 6f)) }
        addView(tv(ctx, right, 13f, Res.color(ctx, R.color.primary_deep), true))
    }, 8f)
    fun usedBy(name: String) = "用于 " + (needed[name] ?: emptyList<String>()).joinToString("、")
    fun goButton(text: String, tab: String) = push(box, button(ctx, text, BtnVariant.SOFT, BtnSize.MD, true) {
        dialog?.dismiss(); act.goTab(tab)
    }, 16f)

    when (kind) {
        "mealCount" -> {
            head("本周菜数 · ${week.sumOf { it.third.size }} 道", weekRangeText())
            if (week.isEmpty()) empty("本周还没排菜，去选个模板一键铺满吧")
            // week is filled day by day, so a day header is added only when the index changes. For
            // example, entries for days 0, 0 and 2 produce headers for day 0 and day 2.
            var lastDay = -1
            for ((d, slot, rs) in week) {
                if (d != lastDay) {
                    push(box, tv(ctx, DAY_LABELS[d] + if (d == todayDayIndex()) "（今天）" else "", 13f, Res.color(ctx, R.color.leaf_deep), true), 14f)
                    lastDay = d
                }
                item(MEAL_LABELS[slot] ?: slot, "${rs.size} 道", rs.joinToString("、") { it.name })
            }
        }
        "haveIt" -> {
            head("库存够用 · ${have.size} 样", "本周菜谱要用、家里已经有的食材")
            if (have.isEmpty()) empty(if (needed.isEmpty()) "本周还没排菜" else "本周要用的食材家里还都没有")
            for (n in have) {
                // Several stock entries are joined. For example, stock 2 in unit 袋 and stock 500
                // in unit g give "2袋 + 500g". A fill label is added in parentheses, falling back
                // to the raw fill value when FILL_LABEL has no entry for it.
                val amount = stockByName[n].orEmpty().joinToString(" + ") { s ->
                    "${s.stock}${s.unit}" + (s.fill?.let { f -> "（${FILL_LABEL[f] ?: f}）" } ?: "")
                }
                item(n, "家里有 $amount", usedBy(n))
            }
        }
        "missIt" -> {
            head("还需采购 · ${miss.size} 样", "本周菜谱要用、家里还没有的食材")
            if (miss.isEmpty()) empty(if (needed.isEmpty()) "本周还没排菜" else "本周用到的食材家里都有 👍")
            for (n in miss) item(n, "", usedBy(n))
            // The jump button appears only when something is missing; it closes the sheet before
            // switching tabs.
            if (miss.isNotEmpty()) goButton("去补库存", "inventory")
        }
        else -> {
            head("清单待办 · ${lines.size} 项", "采购清单里的每一行")
            if (lines.isEmpty()) empty("清单是空的")
            // Bought lines are greyed out and tagged. The line's category is mapped to a shop-zone
            // label shown underneath.
            for (l in lines) item(l.name, formatNeed(l.needQty, dimOf(store, l), l.unit), shopZoneLabel(shopZoneOf(l.category)), l.bought)
            if (lines.isNotEmpty()) goButton("去采购清单", "shopping")
        }
    }
    // The sheet gets the box only after every row has been added.
    dialog = sheet(ctx, box)
}

/**
 * 清单行数量的维度：generateShopping 记重量缺口时数量是克数，行上的单位却是库存单位（袋、盒…），
 * 所以计划生成的行按本周菜谱里该食材的单位认，手动项和计划里找不到的按行上的单位。
 */
fun dimOf(store: Store, line: ShoppingLine): String {
    // Manual lines skip the plan scan. Otherwise, the first recipe (in day-then-slot order) that
    // has a same-named ingredient whose qty and unit toComparable accepts decides the dimension.
    if (!line.manual) for (d in 0 until 7) for (s in MEAL_SLOTS) {
        for (rid in store.data.weekPlan[d][s] ?: emptyList()) {
            val i = store.recipeById(rid)?.ingredients?.firstOrNull { it.name == line.name && toComparable(it.qty, it.unit) != null }
            if (i != null) return unitDim(i.unit)
        }
    }
    // Fallback for manual lines, and for lines with no usable match in this week's plan.
    return unitDim(line.unit)
}
