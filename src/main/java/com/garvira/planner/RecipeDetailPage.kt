/*
 * Builds the read-only screen for one recipe, looked up by recipeId, along with the one action
 * that takes its ingredients out of stock. build() shows a not-found page when store.recipeById
 * returns null. Otherwise it mounts the scaffold and has render() fill it card by card from the
 * Recipe and from live stock queries on the store. The cook button calls cooked(), which turns
 * each ingredient amount into stock pieces with piecesOf() and then asks the activity to rerender
 * so the stock tags update. Scroll position is kept per recipe under the key detail:<id>.
 */
package com.garvira.planner

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * 菜谱详情：图、份量/用时/难度、标签、营养、食材（库存够不够）、步骤、备注。
 * 「做完了」按用量扣库存；自己写的菜谱可以编辑、删除。
 */
class RecipeDetailPage(private val act: MainActivity, private val recipeId: String) {
    private val ctx: Context = act
    /**
     * A getter rather than a stored value, so every use reads act.store again.
     */
    private val store get() = act.store

    fun build(): View {
        val sc = PageScaffold(ctx)
        val r = store.recipeById(recipeId)
        // A missing id shows a message and a back button, and the early return skips keepScroll
        // for this case.
        if (r == null) {
            sc.header("找不到这道菜", onBack = { act.closeOverlay() })
            sc.mount()
            sc.content.push(tv(ctx, "这道菜可能已经被删除了。", 13f, Res.color(ctx, R.color.ink_soft)).apply {
                gravity = Gravity.CENTER
            }, 40f)
            sc.content.push(button(ctx, "返回", BtnVariant.OUTLINE, BtnSize.MD, full = true) { act.closeOverlay() }, 16f)
            return sc.root
        }
        sc.header(r.name, r.repoCategory, { act.closeOverlay() })
        sc.mount()
        render(sc.content, r)
        act.keepScroll(sc, "detail:$recipeId")
        return sc.root
    }

    private fun render(c: LinearLayout, r: Recipe) {
        c.push(dishImage(ctx, Assets.recipeImage(r), MATCH_PARENT, Dp.dp(ctx, 190f), 18f), 4f)

        // —— 份量 / 用时 / 难度 + 标签 ——
        val info = card(ctx, 16f, 16f)
        // Each pair is value then caption. figures() gives every pair an equal share of the row
        // width.
        info.push(figures(listOf("${r.servings} 人份" to "份量", "${r.minutes} 分钟" to "用时", r.difficulty to "难度"), R.color.ink), 0f)
        if (r.tags.isNotEmpty()) info.push(row(ctx).apply {
            r.tags.forEachIndexed { i, t ->
                if (i > 0) addView(hGap(ctx, 6f))
                addView(tag(ctx, t, TagTone.LEAF))
            }
        }, 12f)
        c.push(info, 14f)

        // —— 营养 ——
        val n = r.nutrition ?: estimateNutrition(r.ingredients)
        val nut = card(ctx, 16f, 16f)
        nut.push(cardHead(ctx, "营养估算", "整道菜的大致含量"), 0f)
        // Nutrition stored on the recipe wins. It is estimated from the ingredients only when
        // r.nutrition is null.
        nut.push(figures(listOf("${n.calories}" to "千卡", "${n.protein}g" to "蛋白质", "${n.carbs}g" to "碳水", "${n.fat}g" to "脂肪"), R.color.leaf_deep), 12f)
        c.push(nut, 14f)

        // —— 食材 ——
        val missing = store.missingIngredientCount(r)
        // The subtitle comes from the store's missing count, while each row below checks its own
        // stock item.
        val ingCard = card(ctx, 16f, 16f)
        ingCard.push(cardHead(ctx, "食材", if (missing == 0) "库存里都有，现在就能做" else "还差 $missing 样"), 0f)
        for (ing in r.ingredients) {
            val s = store.stockFor(ing.name)
            // This has three outcomes. With no stock item or stock at or below zero it shows 没有.
            // If hasEnough passes it shows 有. Otherwise it shows what is on hand, so stock 2 with
            // unit 个 reads 库存 2个.
            val state = when {
                s == null || s.stock <= 0 -> tag(ctx, "没有", TagTone.DANGER)
                store.hasEnough(ing) -> tag(ctx, "有", TagTone.LEAF)
                else -> tag(ctx, "库存 ${s.stock}${s.unit}", TagTone.WARM)
            }
            ingCard.push(row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(tv(ctx, ingEmojiOf(ing.name, ing.category), 18f, Res.color(ctx, R.color.ink)))
                addView(tv(ctx, ing.name, 14f, Res.color(ctx, R.color.ink), true), v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 8f) })
                addView(tv(ctx, amountText(ing), 13f, Res.color(ctx, R.color.ink_soft)))
                addView(hGap(ctx, 8f))
                addView(state)
            }, 10f)
        }
        c.push(ingCard, 14f)

        // —— 步骤 ——
        val steps = r.steps.orEmpty()
        if (steps.isNotEmpty()) {
            val box = card(ctx, 16f, 16f)
            // The total adds up the step minutes and does not use r.minutes. Steps of 5, 10 and 0
            // minutes show 约 15 分钟.
            box.push(cardHead(ctx, "做法", "共 ${steps.size} 步 · 约 ${steps.sumOf { it.minutes }} 分钟"), 0f)
            // Numbering starts at 1. The minutes suffix is added only when the step has a positive
            // minute count.
            steps.forEachIndexed { idx, st ->
                box.push(tv(ctx, "${idx + 1}. ${st.title}" + if (st.minutes > 0) " · ${st.minutes}分钟" else "", 14f,
                    Res.color(ctx, R.color.ink), true), 12f)
                if (st.text.isNotEmpty()) box.push(tv(ctx, st.text, 13f, Res.color(ctx, R.color.ink_soft)).apply {
                    setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f)
                }, 4f)
                st.tip?.let { tip ->
                    box.push(tv(ctx, "小贴士：$tip", 12f, Res.color(ctx, R.color.warm_ink)).apply {
                        setPadding(Dp.dp(ctx, 10f), Dp.dp(ctx, 6f), Dp.dp(ctx, 10f), Dp.dp(ctx, 6f))
                        background = Bg.round(Res.color(ctx, R.color.warm_soft), 10f, ctx = ctx)
                    }, 6f)
                }
            }
            c.push(box, 14f)
        }

        // —— 备注 ——
        if (r.notes.isNotBlank()) {
            val box = card(ctx, 16f, 16f)
            box.push(cardHead(ctx, "备注"), 0f)
            box.push(tv(ctx, r.notes, 13f, Res.color(ctx, R.color.ink_soft)).apply { setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f) }, 8f)
            c.push(box, 14f)
        }

        c.push(button(ctx, "做完了，扣掉用掉的食材", BtnVariant.PRIMARY, BtnSize.LG, full = true) { cooked(r) }, 18f)
        // Seed recipes get no edit or delete row. Only recipes with isSeed false can be changed
        // here.
        if (!r.isSeed) {
            c.push(row(ctx).apply {
                addView(button(ctx, "编辑", BtnVariant.OUTLINE, BtnSize.MD) { act.openEdit(r.id) }, v(ctx, 0, WRAP_CONTENT, 1f))
                addView(hGap(ctx, 10f))
                addView(button(ctx, "删除", BtnVariant.GHOST, BtnSize.MD) {
                    confirm(ctx, "删除「${r.name}」", "删除后不能恢复，周计划里的这道菜也会一起移除。",
                        okText = "删除", cancelText = "再想想", danger = true) {
                        // The delete happens only inside the confirm callback. The overlay closes
                        // before the toast, so the page does not stay on a recipe that no longer
                        // exists.
                        store.deleteRecipe(r.id); act.closeOverlay(); toastOnce(ctx, "已删除「${r.name}」")
                    }
                }, v(ctx, 0, WRAP_CONTENT, 1f))
            }, 10f)
        }
    }

    /** 一排等宽的「数值 + 说明」，数值用 [color] */
    private fun figures(items: List<Pair<String, String>>, color: Int) = row(ctx).apply {
        items.forEach { (value, label) ->
            addView(col(ctx).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(tv(ctx, value, 15f, Res.color(ctx, color), true))
                addView(tv(ctx, label, 11f, Res.color(ctx, R.color.muted_foreground)).apply { setPadding(0, Dp.dp(ctx, 3f), 0, 0) })
            }, v(ctx, 0, WRAP_CONTENT, 1f))
        }
    }

    /**
     * Amounts that toComparable classes as weight go through formatNeed. Everything else prints
     * qty with any ".0" dropped, so 2.0 with 个 gives "2个" and 1.5 with 个 gives "1.5个".
     */
    private fun amountText(ing: RecipeIngredient): String {
        val c = toComparable(ing.qty, ing.unit)
        if (c != null && c.first == "weight") return formatNeed(c.second, "weight")
        val q = if (ing.qty % 1 == 0.0) ing.qty.toInt().toString() else ing.qty.toString()
        return q + ing.unit
    }

    /** 用量换成库存的件数：量纲一致时按换算向上取整，否则记 1 件；至少 1 件。 */
    private fun piecesOf(ing: RecipeIngredient, s: StockItem): Int {
        // Worked case: if the need converts to 300 and one stock unit converts to 250, ceil(1.2)
        // gives 2 pieces. The per.second <= 0 check keeps the division from running on a zero or
        // negative size.
        val need = toComparable(ing.qty, ing.unit)
        val per = stockToComparable(1, s.unit)
        if (need == null || per == null || need.first != per.first || per.second <= 0) return 1
        return max(1, ceil(need.second / per.second).toInt())
    }

    /**
     * Ingredients with no stock item or no stock left are skipped. The rest consume min(pieces,
     * stock), so a need of 3 against stock 2 takes 2. The activity rerenders once, after all
     * consumption.
     */
    private fun cooked(r: Recipe) {
        val done = mutableListOf<String>()
        for (ing in r.ingredients) {
            val s = store.stockFor(ing.name) ?: continue
            if (s.stock <= 0) continue
            val n = min(piecesOf(ing, s), s.stock)
            store.consumeStock(s.id, n)
            done.add("${s.name} $n${s.unit}")
        }
        act.rerender()
        // The toast lists each deduction, for example "番茄 2个", joined by 、. When nothing was
        // deducted, a separate message says so.
        toastOnce(ctx, if (done.isEmpty()) "库存里没有这道菜用到的食材，没有扣减" else "已扣减：${done.joinToString("、")}")
    }
}
