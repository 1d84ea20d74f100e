/*
 * Draws random dishes for a meal from recipes filtered by category, taste match and whether they
 * can be cooked now. The number of dishes and the filter flags are stored in the activity's state
 * map as strings, so each rerender after a change reads them again. candidates() applies every
 * filter, draw() shuffles and takes up to count dishes, and spin() passes the ids to
 * showDishTable, with itself as the way to draw again. The count line on the page uses the same
 * candidates() as the draw.
 */
package com.garvira.planner

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

/**
 * 今天吃什么：骰子转盘。
 * 选抽几道、哪一类、是否只看合口味 / 现在能做，转一转随机抽出不重复的菜，摆上餐桌。
 */
class RoulettePage(private val act: MainActivity) {
    private val ctx: Context = act
    private val store get() = act.store

    private val COUNTS = listOf("1 道", "2 道", "3 道")

    /**
     * A stored value outside 1 to 3 is clamped into range. A value that does not parse becomes 1.
     */
    private var count: Int get() = act.state("roulette.count", "1").toIntOrNull()?.coerceIn(1, 3) ?: 1; set(v) = act.setState("roulette.count", v.toString())
    private var category: String get() = act.state("roulette.category", "全部"); set(v) = act.setState("roulette.category", v)
    /**
     * The flags are stored as "1" and "0". Any other stored value reads as off.
     */
    private var tasteOnly: Boolean get() = act.state("roulette.taste") == "1"; set(v) = act.setState("roulette.taste", if (v) "1" else "0")
    private var cookableOnly: Boolean get() = act.state("roulette.cookable") == "1"; set(v) = act.setState("roulette.cookable", if (v) "1" else "0")

    fun build(): View {
        val sc = PageScaffold(ctx)
        sc.header("今天吃什么？", "选好范围，让骰子帮你拿主意", { act.closeOverlay() })
        sc.mount()
        render(sc.content)
        return sc.root
    }

    /** 当前筛选下的候选菜。 */
    private fun candidates(): List<Recipe> = store.data.recipes.filter { r ->
        (category == "全部" || r.repoCategory == category) &&
            (!tasteOnly || Prefs.matchesTaste(ctx, r)) &&
            (!cookableOnly || store.cookableNow(r))
    }

    /** 从候选里随机抽 count 道不同的菜；不够就有几道抽几道。 */
    internal fun draw(): List<Recipe> = candidates().distinctBy { it.id }.shuffled().take(count)

    /**
     * With 2 candidates and count 3, only those 2 are drawn. An empty draw shows a toast and does
     * not open the table.
     */
    private fun spin() {
        val picked = draw()
        if (picked.isEmpty()) {
            toastOnce(ctx, "没有符合条件的菜，换个分类或关掉筛选再试试")
            return
        }
        // The reroll callback calls spin() again, so it reads the filters as they are at that
        // moment.
        showDishTable(act, picked.map { it.id }) { spin() }
    }

    private fun render(body: LinearLayout) {
        val card = card(ctx, 16f, 18f)
        card.push(cardHead(ctx, "🎲 转盘设置", "抽中的菜会摆上餐桌，点菜看做法"), 0f)

        card.push(tv(ctx, "抽几道", 12.5f, Res.color(ctx, R.color.ink_soft), true), 16f)
        // The picked label is mapped back through its index, so "2 道" stores 2.
        card.push(choiceRow(ctx, COUNTS, "$count 道") { count = COUNTS.indexOf(it) + 1; act.rerender() }, 6f)

        card.push(tv(ctx, "从哪类里抽", 12.5f, Res.color(ctx, R.color.ink_soft), true), 16f)
        card.push(choiceRow(ctx, listOf("全部") + REPO_CATEGORIES, category) { category = it; act.rerender() }, 6f)

        card.push(tv(ctx, "筛选", 12.5f, Res.color(ctx, R.color.ink_soft), true), 16f)
        card.push(row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            // A single-option choiceRow works as a toggle here: passing "" as the selection draws
            // it unselected, and every tap flips the flag.
            addView(choiceRow(ctx, listOf("只看合口味"), if (tasteOnly) "只看合口味" else "") { tasteOnly = !tasteOnly; act.rerender() })
            addView(hGap(ctx, 6f))
            addView(choiceRow(ctx, listOf("只看现在能做"), if (cookableOnly) "只看现在能做" else "") { cookableOnly = !cookableOnly; act.rerender() })
        }, 6f)
        val avoid = Prefs.avoidList(ctx)
        card.push(row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, "口味：${Prefs.spicy(ctx)}" + if (avoid.isEmpty()) "" else " · 忌口 ${avoid.joinToString("、")}",
                11.5f, Res.color(ctx, R.color.muted_foreground)), v(ctx, 0, WRAP_CONTENT, 1f))
            addView(button(ctx, "口味设置 ›", BtnVariant.TEXT, BtnSize.SM) { act.openTaste() })
        }, 8f)
        body.push(card, 6f)

        // This count uses the same filters as spin(), so zero here means the button will only show
        // the toast.
        val n = candidates().size
        body.push(tv(ctx, if (n == 0) "当前条件下没有可抽的菜" else "符合条件的有 $n 道", 12f,
            Res.color(ctx, if (n == 0) R.color.destructive else R.color.ink_soft), true).apply { gravity = Gravity.CENTER }, 18f)
        body.push(button(ctx, "🎲 转一转", BtnVariant.PRIMARY, BtnSize.LG, true) { spin() }, 10f)
        Anim.enterUp(card)
    }
}
