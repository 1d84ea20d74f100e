/*
 * Shows the recipe library tab: a taste summary, a category filter and a list of recipe rows that
 * grows in pages. The category and the number of rows shown are stored in the activity's state
 * map, so they survive each rerender. render() draws the list and returns how many recipes match.
 * build() passes that count to the scroll callback, which raises shown by PAGE and rerenders when
 * the user nears the bottom. Tapping a row opens the detail page, and the new button opens the
 * edit page.
 */
package com.garvira.planner

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * 食谱 tab：分类筛选 + 菜谱列表。列表先显示 recipes.shown 道（切到本 tab 时 goTab 置 24），
 * 滑到接近底部且 recipes.armed 为 "1" 时再多显示 24 道。
 */
class RecipesPage(private val act: MainActivity) {
    private val ctx: Context = act
    private val store get() = act.store

    private val PAGE = 24
    /**
     * Both properties go through act.state, so reads always see the latest stored value. A shown
     * value that does not parse becomes PAGE.
     */
    private var category: String get() = act.state("recipes.cat", "全部"); set(v) = act.setState("recipes.cat", v)
    private var shown: Int get() = act.state("recipes.shown", "$PAGE").toIntOrNull() ?: PAGE; set(v) = act.setState("recipes.shown", v.toString())

    fun build(): View {
        val sc = PageScaffold(ctx)
        sc.header("食谱", "共 ${store.data.recipes.size} 道 · 点一道看做法",
            action = button(ctx, "＋ 新建", BtnVariant.PRIMARY, BtnSize.SM) { act.openEdit(null) })
        sc.mount()
        val total = render(sc)
        // Worked case: with 240dp equal to 720px, contentH 3000 and viewH 1200, loading starts
        // once y reaches 1080. total comes from render() for the current category.
        act.keepScroll(sc, "recipes") { y, contentH, viewH ->
            // 离底部不到 240dp 就加载下一批；加载期间解除待命，重建后再恢复，免得一次滑动连加几批。
            if (act.state("recipes.armed") == "1" && shown < total && y + viewH >= contentH - Dp.dp(ctx, 240f)) {
                act.setState("recipes.armed", "0")
                shown += PAGE
                act.rerender()
                act.setState("recipes.armed", "1")
            }
        }
        return sc.root
    }

    /** 画整页，返回当前分类下的菜谱总数。 */
    private fun render(sc: PageScaffold): Int {
        // Returns 0 both when the store has no recipes and when the current category is empty.
        val body = sc.content
        val all = store.data.recipes
        if (all.isEmpty()) {
            body.push(emptyState(ctx, ART.RECIPE, "还没有菜谱", "点右上角「＋ 新建」，记下第一道拿手菜。",
                button(ctx, "＋ 新建菜谱", BtnVariant.PRIMARY, BtnSize.LG, full = true) { act.openEdit(null) }), 20f)
            return 0
        }

        body.push(row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, "口味：${Prefs.tasteStyle(ctx)} · ${Prefs.spicy(ctx)} · ${Prefs.meatPref(ctx)}", 12f,
                Res.color(ctx, R.color.ink_soft)), v(ctx, 0, WRAP_CONTENT, 1f))
            addView(button(ctx, "口味设置 ›", BtnVariant.TEXT, BtnSize.SM) { act.openTaste() })
        }, 4f)

        // 换分类：从第一批、从顶部重新看
        body.push(choiceRow(ctx, listOf("全部") + REPO_CATEGORIES, category) {
            // Picking a category sets shown back to one page and drops the saved scroll, so the
            // list starts again at the top.
            category = it; shown = PAGE; act.dropScroll("recipes"); act.rerender()
        }, 8f)

        // 全部 matches every recipe. Any other value must equal repoCategory exactly.
        val list = all.filter { category == "全部" || it.repoCategory == category }
        if (list.isEmpty()) {
            body.push(tv(ctx, "「$category」里还没有菜谱", 13f, Res.color(ctx, R.color.muted_foreground)).apply {
                gravity = Gravity.CENTER; setPadding(0, Dp.dp(ctx, 30f), 0, 0)
            }, 10f)
            return 0
        }
        body.push(tv(ctx, "共 ${list.size} 道", 12f, Res.color(ctx, R.color.ink_soft), true), 14f)
        // Only the first shown recipes get rows. With 30 matches and shown 24, six are left for
        // the next page.
        for (r in list.take(shown)) body.push(recipeRow(r), 10f)
        if (shown < list.size) {
            body.push(tv(ctx, "已显示 $shown / ${list.size} 道，继续上滑加载更多", 12f, Res.color(ctx, R.color.muted_foreground)).apply {
                gravity = Gravity.CENTER
            }, 14f)
        }
        return list.size
    }

    /**
     * The whole row is clickable and opens the detail page. Tags appear in this order: 合口味 if the
     * taste matches, then cookable or missing count, then this week's meal count when above zero.
     */
    private fun recipeRow(r: Recipe): View {
        val row = row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Dp.dp(ctx, 11f), Dp.dp(ctx, 11f), Dp.dp(ctx, 11f), Dp.dp(ctx, 11f))
            background = Bg.round(Res.color(ctx, R.color.card), 16f, ctx = ctx)
            isClickable = true
            setOnClickListener { act.openDetail(r.id) }
        }
        row.addView(dishImage(ctx, Assets.recipeImage(r), Dp.dp(ctx, 64f), Dp.dp(ctx, 64f), 14f))
        val col = col(ctx)
        col.addView(tv(ctx, r.name, 14.5f, Res.color(ctx, R.color.ink), true).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        col.addView(tv(ctx, "${r.repoCategory} · ${r.minutes}分钟 · ${r.difficulty}", 11.5f, Res.color(ctx, R.color.ink_soft)).apply {
            setPadding(0, Dp.dp(ctx, 4f), 0, 0)
        })
        val tags = row(ctx)
        fun addTag(text: String, tone: TagTone) {
            if (tags.childCount > 0) tags.addView(hGap(ctx, 6f))
            tags.addView(tag(ctx, text, tone))
        }
        if (Prefs.matchesTaste(ctx, r)) addTag("合口味", TagTone.LEAF)
        val missing = store.missingIngredientCount(r)
        if (missing == 0) addTag("能做", TagTone.LEAF) else addTag("差 $missing 样", TagTone.WARM)
        val used = store.usageCount(r.id)
        if (used > 0) addTag("本周 $used 餐", TagTone.MUTED)
        col.push(tags, 6f)
        row.addView(col, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 11f) })
        return row
    }
}
