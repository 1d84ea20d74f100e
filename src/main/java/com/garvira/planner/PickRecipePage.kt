/*
 * Builds the overlay for picking a recipe, either to add it to a day's meal slot or to replace one
 * dish there when replaceId is set. build() sets up the scaffold and a header whose title and hint
 * depend on that mode, then render() lays out a search box, two filter chip rows and a list
 * container. Query, category, cookable flag and page offset are read and written through act.state
 * under "pick." keys rather than held in fields. Typing rebuilds only the list after a 220 ms
 * pause, while chip and pager taps reset the offset and call act.rerender(). Tapping a row writes
 * to the store, closes the overlay and rerenders.
 */
package com.garvira.planner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo

/**
 * 餐计划的「挑一道菜」。
 * [replaceId] 不为空 = 就地换掉当前占用，否则是给那一格新加一道。顶部直说是哪个意思，不让人猜。
 */
class PickRecipePage(
    private val act: MainActivity,
    private val day: Int,
    private val slot: String,
    private val replaceId: String? = null
) {
    private val ctx: Context = act
    private val store get() = act.store

    private var query: String get() = act.state("pick.query"); set(v) = act.setState("pick.query", v)
    private var category: String get() = act.state("pick.category","全部"); set(v) = act.setState("pick.category", v)
    /**
     * Stored as "1" or "0"; any other stored value reads as false.
     */
    private var cookableOnly: Boolean get() = act.state("pick.cookable") == "1"; set(v) = act.setState("pick.cookable", if (v) "1" else "0")

    /**
     * Number of rows shown per batch.
     */
    private val PAGE = 20
    /**
     * Offset into the filtered list. An unparseable stored value reads as 0, and negative writes
     * are stored as 0.
     */
    private var from: Int get() = act.state("pick.from","0").toIntOrNull() ?: 0; set(v) = act.setState("pick.from", (if (v<0) 0 else v).toString())

    fun build(): View {
        val sc = PageScaffold(ctx)
        val title = if (replaceId == null) {
            "为 ${DAY_LABELS[day]} · ${MEAL_LABELS[slot]} 加一道菜"
        } else {
            // Falls back to a generic label if the recipe being replaced is no longer found.
            val old = store.recipeById(replaceId)?.name ?: "这道菜"
            "换掉「$old」"
        }
        sc.header(title, if (replaceId == null) "点一下直接加入这一餐" else "点一下换成这道菜", { act.closeOverlay() })
        sc.mount()
        render(sc)
        // Uses the "pick" key, which every chip and pager change drops before rerendering so the
        // new list starts at the top.
        act.keepScroll(sc, "pick")
        return sc.root
    }

    /**
     * A recipe must pass all three filters. An empty query passes everything; otherwise it matches
     * the name or any ingredient name, ignoring case. The sort is stable and puts true first, so
     * with [A, B, C] and C already in the slot the result is [C, A, B].
     */
    private fun pickList(currentIds: List<String>): List<Recipe> {
        val q = query
        val recipes = store.data.recipes.filter { r ->
            (category == "全部" || r.repoCategory == category) &&
                (!cookableOnly || store.cookableNow(r)) &&
                (q.isEmpty() || r.name.contains(q, true) || r.ingredients.any { it.name.contains(q, true) })
        }
        return recipes.sortedByDescending { it.id in currentIds }
    }

    private fun render(sc: PageScaffold) {
        val body = sc.content
        val currentDishes = store.dishesAt(day, slot)

        // 稳定容器：搜索只替换下面的列表，搜索框本身不重建——键盘不会被打断。
        val listHolder = col(ctx)
        // Declared before assignment because the search callbacks below capture it and call it
        // later.
        var renderList: ((animate: Boolean) -> Unit)? = null

        // 搜索：防抖 220ms，只在停顿时重建一次列表。
        val debounce = Handler(Looper.getMainLooper())
        // Holds the last posted task so each keystroke cancels the previous one, and only the task
        // from the final pause runs.
        var pendingSearch: Runnable? = null
        val searchInput = input(ctx, "搜菜名或食材，比如「番茄」", query) { v ->
            query = v.trim()
            pendingSearch?.let { debounce.removeCallbacks(it) }
            // Resets to the first batch and rebuilds only the list, without animation.
            val task = Runnable { from = 0; renderList?.invoke(false) }
            pendingSearch = task
            debounce.postDelayed(task, 220)
        }
        searchInput.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchInput.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                // The IME search or done key rebuilds at once instead of waiting for the pause,
                // and returning true consumes the action.
                query = v.text?.toString()?.trim().orEmpty()
                from = 0
                renderList?.invoke(false); true
            } else false
        }
        body.push(searchInput, 6f)

        // Changing category resets the offset and scroll, then rebuilds the whole page.
        body.push(choiceRow(ctx, listOf("全部") + REPO_CATEGORIES, category) { category = it; from = 0; act.dropScroll("pick"); act.rerender() }, 10f)
        // Counts over all recipes, ignoring the category and query filters.
        val cookableLabel = "现在能做 ${store.data.recipes.count { store.cookableNow(it) }} 道"
        body.push(choiceRow(ctx, listOf("全部菜谱", cookableLabel),
            if (cookableOnly) cookableLabel else "全部菜谱") { v ->
            cookableOnly = (v != "全部菜谱"); from = 0; act.dropScroll("pick"); act.rerender()
        }, 8f)
        body.push(listHolder, 14f)

        renderList = { animate ->
            listHolder.removeAllViews()
            val all = pickList(currentDishes)
            if (all.isEmpty()) {
                listHolder.push(emptyState(ctx, "食谱页空状态插画.jpg", "没有找到菜谱", "换个关键词试试，或者切回「全部菜谱」看看。"), 20f)
            } else {
                // 夹紧：记住的页码可能已超出当前列表长度。
                val fromIdx = if (from >= all.size) maxOf(0, all.size - PAGE) else from
                val pageItems = all.drop(fromIdx).take(PAGE)
                listHolder.push(tv(ctx, "共 ${all.size} 道", 12f, Res.color(ctx, R.color.ink_soft), true), 0f)
                for (r in pageItems) listHolder.push(pickRow(r, isCur = r.id in currentDishes), 10f)

                // The pager appears only when there are rows before or after this batch.
                if (fromIdx > 0 || fromIdx + pageItems.size < all.size) {
                    val pager = row(ctx).apply { gravity = Gravity.CENTER }
                    if (fromIdx > 0) pager.addView(button(ctx, "↑ 上一批", BtnVariant.SOFT, BtnSize.SM) {
                        // Example: fromIdx 25 goes back to 5, and fromIdx 15 goes back to 0.
                        from = maxOf(0, fromIdx - PAGE); act.dropScroll("pick"); act.rerender()
                    })
                    pager.addView(hGap(ctx, 12f))
                    // Example: fromIdx 20, 20 rows, 45 total gives "第 21–40 / 共 45 道".
                    pager.addView(tv(ctx, "第 ${fromIdx + 1}–${fromIdx + pageItems.size} / 共 ${all.size} 道", 12f, Res.color(ctx, R.color.muted_foreground), true).apply { gravity = Gravity.CENTER })
                    if (fromIdx + pageItems.size < all.size) {
                        pager.addView(hGap(ctx, 12f))
                        pager.addView(button(ctx, "↓ 下一批", BtnVariant.SOFT, BtnSize.SM) {
                            // This button exists only when more rows remain, so the new offset is
                            // always below the list size.
                            from = fromIdx + PAGE; act.dropScroll("pick"); act.rerender()
                        })
                    }
                    listHolder.push(pager, 14f)
                }
                // 打开时给一遍错片入场——只对重建的列表这一块，搜索框丝毫不动。
                if (animate) listHolder.let { Anim.staggerEnter((0 until it.childCount).map { idx -> it.getChildAt(idx) }, 25L, 8) }
            }
        }
        // Only the first build animates; debounced and IME rebuilds pass false.
        renderList!!.invoke(true)
    }

    private fun pickRow(r: Recipe, isCur: Boolean): View {
        val row = row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Dp.dp(ctx, 11f), Dp.dp(ctx, 11f), Dp.dp(ctx, 11f), Dp.dp(ctx, 11f))
            // Dishes already in this slot get the mist background and a leaf-coloured border.
            background = Bg.round(Res.color(ctx, if (isCur) R.color.mist else R.color.card), 16f,
                if (isCur) Res.color(ctx, R.color.leaf) else null, ctx = ctx)
            isClickable = true
            setOnClickListener {
                // With replaceId set, the chosen recipe takes that dish's place; otherwise it is
                // added to the slot.
                if (replaceId != null) store.replaceDish(day, slot, replaceId, r.id) else store.addDish(day, slot, r.id)
                act.closeOverlay(); act.rerender(); toastOnce(ctx, "已${if (replaceId!=null) "换成" else "加入"}「${r.name}」")
            }
        }
        row.addView(dishImage(ctx, Assets.recipeImage(r), Dp.dp(ctx, 58f), Dp.dp(ctx, 58f), 14f))
        val col = col(ctx)
        col.addView(row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, r.name, 14f, Res.color(ctx, R.color.ink), true))
            if (isCur) addView(tag(ctx, "当前", TagTone.LEAF), v(ctx, WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = Dp.dp(ctx, 6f) })
        })
        col.addView(tv(ctx, "${r.repoCategory} · ${r.minutes}分钟 · ${r.difficulty}", 11.5f, Res.color(ctx, R.color.ink_soft)).apply { setPadding(0, Dp.dp(ctx, 5f), 0, 0) })
        // Shows the first four ingredient names. If the recipe has no ingredients, the line is
        // skipped.
        val ings = r.ingredients.take(4).joinToString("、") { it.name }
        if (ings.isNotEmpty()) col.addView(tv(ctx, withMoreMark(r.ingredients, ings), 11f, Res.color(ctx, R.color.muted_foreground)).apply {
            setPadding(0, Dp.dp(ctx, 4f), 0, 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        row.addView(col, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 11f) })
        return row
    }

    /**
     * Appends " 等" only when the recipe has more than the four names shown.
     */
    private fun withMoreMark(list: List<RecipeIngredient>, s: String) = s + if (list.size > 4) " 等" else ""
}
