/*
 * Edits a week template of seven days by MEAL_SLOTS, where each slot holds a list of recipe ids.
 * The draft lives in act state as JSON under cw.plan and is seeded from CustomWeekStore on first
 * read. Every change goes through the plan setter and is followed by act.rerender, which rebuilds
 * the page from that state. Saving writes the draft to CustomWeekStore. Applying also fills the
 * store's week with it and regenerates shopping, asking first when a plan already exists.
 */
package com.garvira.planner

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

/**
 * 自定义一周：逐天给早/午/晚/加餐挑菜，保存成模板，或保存后直接铺满本周。
 * 正在编辑的一周以 JSON 存在页面状态里（重建页面不丢），首次打开从已保存的模板开始。
 */
class CustomWeekPage(private val act: MainActivity) {
    private val ctx: Context = act
    private val store get() = act.store

    /**
     * The selected day starts at today's index. An unparsable value falls back to 0, and anything
     * outside 0..6 is clamped, so a stored 9 becomes 6.
     */
    private var day: Int get() = act.stateInit("cw.day") { todayDayIndex().toString() }.toIntOrNull()?.coerceIn(0, 6) ?: 0; set(v) = act.setState("cw.day", v.toString())
    /**
     * Each read decodes and then normalizes, so callers see seven days with every MEAL_SLOTS key
     * present. Day i keeps slot s from the stored data or gets an empty list. Extra days and
     * unknown slot keys are dropped, and a null from CustomWeekStore.load becomes an empty week.
     */
    private var plan: List<Map<String, List<String>>>
        get() = normalize(CustomWeekStore.decode(act.stateInit("cw.plan") { CustomWeekStore.encode(normalize(CustomWeekStore.load())) }))
        set(v) = act.setState("cw.plan", CustomWeekStore.encode(v))

    fun build(): View {
        val sc = PageScaffold(ctx)
        sc.header("自定义一周", "给每天的早/午/晚/加餐挑菜，存成你的专属模板", { act.closeOverlay() })
        sc.mount()
        render(sc.content)
        act.keepScroll(sc, "customWeek")
        return sc.root
    }

    private fun render(body: LinearLayout) {
        val week = plan
        val d = day
        body.push(choiceRow(ctx, DAY_LABELS, DAY_LABELS[d]) { day = DAY_LABELS.indexOf(it); act.rerender() }, 6f)

        // Counts are ids across all slots, so the same recipe placed in two slots counts twice.
        val total = week.sumOf { w -> w.values.sumOf { it.size } }
        val dayTotal = week[d].values.sumOf { it.size }
        body.push(tv(ctx, "${DAY_LABELS[d]} 已选 $dayTotal 道 · 整周共 $total 道", 12f, Res.color(ctx, R.color.ink_soft), true), 12f)

        for (slot in MEAL_SLOTS) {
            val ids = week[d][slot] ?: emptyList()
            val card = card(ctx, 16f, 14f)
            card.push(row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(tv(ctx, MEAL_LABELS[slot] ?: "", 15f, Res.color(ctx, R.color.ink), true))
                if (ids.isNotEmpty()) addView(tag(ctx, "${ids.size} 道", TagTone.LEAF), v(ctx, WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = Dp.dp(ctx, 6f) })
                addView(weightSpacer(ctx))
                addView(button(ctx, "＋ 添加", BtnVariant.SOFT, BtnSize.SM) { pickSheet(d, slot) })
            }, 0f)
            if (ids.isEmpty()) {
                card.push(tv(ctx, "还没选菜", 12f, Res.color(ctx, R.color.muted_foreground)), 8f)
            }
            for (id in ids) {
                val r = store.recipeById(id)
                card.push(row(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(tv(ctx, r?.name ?: "已删除的菜", 13.5f, Res.color(ctx, R.color.ink)).apply {
                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    }, v(ctx, 0, WRAP_CONTENT, 1f))
                    // Removal works on the ids list captured at render time; ids - id drops the
                    // first matching entry.
                    addView(button(ctx, "移除", BtnVariant.TEXT, BtnSize.SM) { setSlot(d, slot, ids - id); act.rerender() })
                }, 6f)
            }
            body.push(card, 12f)
        }

        body.push(row(ctx).apply {
            gravity = Gravity.CENTER
            isBaselineAligned = false
            addView(button(ctx, "保存模板", BtnVariant.OUTLINE, BtnSize.LG) { saveOnly() }, v(ctx, 0, WRAP_CONTENT, 1f))
            addView(hGap(ctx, 10f))
            addView(button(ctx, "保存并铺满本周", BtnVariant.PRIMARY, BtnSize.LG) { saveAndApply() }, v(ctx, 0, WRAP_CONTENT, 1f))
        }, 18f)
    }

    private fun setSlot(d: Int, slot: String, ids: List<String>) {
        // Rebuilds the whole week and writes it back through the setter, so act state already
        // holds the change before any rerender.
        plan = plan.mapIndexed { i, m -> if (i == d) m + (slot to ids) else m }
    }

    private fun isEmpty(p: List<Map<String, List<String>>>) = p.all { w -> w.values.all { it.isEmpty() } }

    /** 保存；一道菜都没有时拒绝并提示，返回是否已保存。 */
    private fun save(): Boolean {
        val p = plan
        if (isEmpty(p)) {
            toastOnce(ctx, "这周还没选菜，先给某一天添几道再保存")
            return false
        }
        CustomWeekStore.save(p)
        return true
    }

    private fun saveOnly() {
        if (!save()) return
        toastOnce(ctx, "模板已保存，共 ${plan.sumOf { w -> w.values.sumOf { it.size } }} 道菜 ✅")
    }

    private fun saveAndApply() {
        // An empty draft goes to save only for its warning toast; nothing is written.
        if (isEmpty(plan)) { save(); return }
        // The overwrite dialog appears only when the store already has a plan; otherwise the
        // template is applied straight away.
        if (store.hasAnyPlan) {
            confirm(ctx, "覆盖当前周计划", "保存后会用这份模板把现在排好的餐位全部替换，并自动生成本周采购清单。确定继续吗？", "覆盖并生成", "再想想") {
                applyNow()
            }
        } else applyNow()
    }

    private fun applyNow() {
        if (!save()) return
        // applyCustomPlan returns the number of dishes placed, which the toast shows. Shopping is
        // regenerated right after, so the list matches the new week.
        val total = store.applyCustomPlan(plan)
        val (lineCount, isEmpty) = store.generateShopping()
        if (isEmpty || lineCount == 0) toastOnce(ctx, "已保存并铺好 $total 道菜 ✅")
        else toastOnce(ctx, "已保存并铺好 $total 道菜，生成 $lineCount 项采购清单 🧺")
        act.goTab("plan")
    }

    /** 从食谱里挑菜加到某天某餐：可搜菜名或食材，点一下加入。 */
    private fun pickSheet(d: Int, slot: String) {
        var dlg: Dialog? = null
        val box = col(ctx)
        box.addView(tv(ctx, "为 ${DAY_LABELS[d]} · ${MEAL_LABELS[slot]} 添加", 17f, Res.color(ctx, R.color.ink), true))
        val listHolder = col(ctx)
        fun renderList(q: String) {
            listHolder.removeAllViews()
            val have = plan[d][slot] ?: emptyList()
            // Recipes already in this slot are hidden. The query matches the recipe name or any
            // ingredient name, ignoring case.
            val list = store.data.recipes.filter { r ->
                r.id !in have && (q.isEmpty() || r.name.contains(q, true) || r.ingredients.any { it.name.contains(q, true) })
            }
            if (list.isEmpty()) {
                listHolder.push(tv(ctx, "没有找到菜谱，换个关键词试试", 12.5f, Res.color(ctx, R.color.muted_foreground)), 8f)
                return
            }
            for (r in list) listHolder.push(row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                val p = Dp.dp(ctx, 10f); setPadding(p, p, p, p)
                background = Bg.round(Res.color(ctx, R.color.muted), 14f, ctx = ctx)
                isClickable = true
                setOnClickListener {
                    // Reads plan again at tap time instead of using have, so the append builds on
                    // the latest state.
                    setSlot(d, slot, (plan[d][slot] ?: emptyList()) + r.id)
                    dlg?.dismiss()
                    act.rerender()
                    toastOnce(ctx, "已加入「${r.name}」")
                }
                addView(dishImage(ctx, Assets.recipeImage(r), Dp.dp(ctx, 44f), Dp.dp(ctx, 44f), 12f))
                addView(col(ctx).apply {
                    addView(tv(ctx, r.name, 14f, Res.color(ctx, R.color.ink), true))
                    addView(tv(ctx, "${r.repoCategory} · ${r.minutes}分钟", 11.5f, Res.color(ctx, R.color.ink_soft)).apply { setPadding(0, Dp.dp(ctx, 3f), 0, 0) })
                }, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 10f) })
            }, 8f)
        }
        box.push(input(ctx, "搜菜名或食材，比如「番茄」") { renderList(it.trim()) }, 12f)
        box.push(listHolder, 6f)
        renderList("")
        // dlg is assigned after the rows are built; the click handlers read it later, by which
        // time it is set.
        dlg = sheet(ctx, box)
    }

    /** 补齐成 7 天 × 4 餐（缺的餐位为空），没有保存过就是空的一周。 */
    private fun normalize(p: List<Map<String, List<String>>>?): List<Map<String, List<String>>> =
        List(7) { i -> MEAL_SLOTS.associateWith { s -> p?.getOrNull(i)?.get(s) ?: emptyList() } }
}
