/*
 * Builds the weekly meal-plan page as a stack of Android views and wires its buttons to the shared
 * store and the hosting activity. build() creates the scaffold once, then render() rebuilds every
 * section from store.data. Each action that changes the plan or the shopping list calls a store
 * method and then act.rerender(), so the page is redrawn from store state rather than patched in
 * place. Dialogs (template sheet, slot picker, add/replace sheet) are built as panels whose click
 * lambdas reach the not-yet-created dialog through a Ref.ObjectRef that is filled once sheet()
 * returns. Template, solo and custom-week flows share one sequence: an optional overwrite
 * confirmation, apply the plan, regenerate shopping, toast the result, rerender.
 */
package com.garvira.planner

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * 本周计划页：
 *  生成计划配置 + 顶部“今天”卡 + 一人食一周 + 近效期条带 + 本周统计 + 厨房联动 + 7 日横滑 + 营养建议 + 生成采购清单 + 复制昨日。
 */
class PlanPage(private val act: MainActivity) {
    /**
     * The activity doubles as the Context for every view, toast and dialog created on this page.
     */
    private val ctx: Context = act
    /**
     * A getter, not a stored value: each access reads act.store again, so the page always uses
     * whatever store the activity holds at that moment.
     */
    private val store get() = act.store
    /**
     * Assigned only in build(); calling render() before build() throws
     * UninitializedPropertyAccessException because render reads scaffold on its first line.
     */
    lateinit var scaffold: PageScaffold
        private set

    /**
     * Entry point: creates the scaffold, fills it through render(), then hands it to
     * act.keepScroll under the key "plan" before returning the root view.
     */
    fun build(): View {
        scaffold = PageScaffold(ctx)
        scaffold.mount()
        render()
        act.keepScroll(scaffold, "plan")
        return scaffold.root
    }

    /**
     * Rebuilds the whole page from store.data on every call. The empty-plan branch returns early
     * after the solo banner, the empty state and the shortcut row, so the today card, stats, day
     * rail and action buttons appear only once store.hasAnyPlan is true.
     */
    fun render() {
        val content = scaffold.content
        // Content is cleared first so repeated renders never stack duplicate sections.
        content.removeAllViews()
        val data = store.data
        // The root is emptied and header() is called before mount(), so each render mounts the
        // scaffold again with a fresh greeting and week range.
        scaffold.root.removeAllViews()
        scaffold.header(
            title = "章鱼宝盒",
            subtitle = "${greeting()} · ${weekRangeText()}",
            action = button(ctx, "模板", BtnVariant.SOFT, BtnSize.SM) { templateSheet() },
        )
        scaffold.mount()

        // 生成计划配置：固定入口贴在页面顶部
        push(content, planConfigSection(), 4f)

        // 空状态：一人食横幅 + 空状态插画
        if (!store.hasAnyPlan) {
            // soloHero(true) switches the banner to its first-time copy, and its button then
            // applies the template without asking for confirmation.
            push(content, soloHero(true), 4f)
            push(content, emptyState(
                ctx, ART.PLAN, "这周还没有安排",
                "一个人吃？先试试「一人食一周」，每顿一份主食配一荤一素，分量刚好不剩菜。",
                button(ctx, "一键生成一人食一周", BtnVariant.PRIMARY, BtnSize.LG, full = true) { applySolo(false) }
            ), 18f)
            push(content, row(ctx).apply {
                gravity = Gravity.CENTER
                addView(button(ctx, "看看别的模板", BtnVariant.OUTLINE, BtnSize.SM) { templateSheet() })
                addView(hGap(ctx, 8f))
                addView(button(ctx, "去食谱库挑菜", BtnVariant.GHOST, BtnSize.SM) { act.goTab("recipes") })
            }, 14f)
            return
        }

        // From here on at least one slot holds a dish, so the today card and statistics have
        // something to summarise.
        push(content, todayHero(), 4f)
        // 有计划时也露出一人食一周入口
        push(content, soloHero(false), 14f)
        // expiryStrip() and buildAdvice() return null when they have nothing to show; the let
        // calls skip those sections instead of pushing an empty view.
        expiryStrip()?.let { push(content, it, 14f) }
        push(content, weekSummary(), 14f)
        push(content, kitchenLink(), 14f)
        push(content, dayRail(), 14f)
        buildAdvice()?.let { push(content, it, 14f) }

        // 主操作
        val genLabel = if (data.shopping.lines.isEmpty()) "生成本周采购清单" else "重新生成采购清单"
        push(content, button(ctx, genLabel, BtnVariant.PRIMARY, BtnSize.LG, full = true) {
            // 重新生成会清空已买勾选：有勾的先二次确认
            val bought = data.shopping.lines.count { it.bought }
            // go is a lambda so the same generate-toast-rerender sequence can run either directly
            // or from the confirm callback. generateShopping() returns a pair of line count and
            // empty flag; either an empty flag or zero lines gives the "nothing to buy" toast.
            val go = {
                val (lineCount, isEmpty) = store.generateShopping()
                if (isEmpty || lineCount == 0) toastOnce(ctx, "家里库存够了，本次不用买 ✅") else toastOnce(ctx, "生成 $lineCount 项采购，去清单看看 🧺")
                act.rerender()
            }
            // Confirmation appears only when at least one line is ticked as bought: with 3 ticked
            // lines the dialog quotes 3 before regenerating, with 0 ticked go runs at once.
            if (bought > 0) confirm(ctx, "重新生成采购清单", "清单里有 $bought 项已经勾过「已买」，重新生成会把这些勾选全部清掉。确定吗？", "重新生成", "再想想") { go() } else go()
        }, 10f)
        push(content, button(ctx, "复制昨日安排到今天", BtnVariant.GHOST, BtnSize.MD, full = true) { copyYesterday() }, 10f)
        // Children are collected after every push so Anim.staggerEnter animates all sections added
        // by this render, in display order.
        val children = (0 until content.childCount).map { content.getChildAt(it) }
        Anim.staggerEnter(children)
    }

    // ===== 一人食一周 · 推荐包 =====
    // 预览取自 solo 模板的 7 天 × 3 餐，横向滚动；一键应用走 applySolo。
    private fun soloHero(empty: Boolean): View {
        // Null when TEMPLATES has no entry keyed "solo"; the preview then shows empty day cells,
        // while the buttons still call applySolo.
        val tplSolo = TEMPLATES.firstOrNull { it.key == "solo" }
        val card = col(ctx).apply {
            val pad = Dp.dp(ctx, 16f); setPadding(pad, pad, pad, pad)
            background = Bg.gradDiagonal(
                Res.color(ctx, R.color.mist), Res.color(ctx, R.color.secondary),
                22f, ctx
            )
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        val head = row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(tv(ctx, "🍚", 22f, Res.color(ctx, R.color.ink)))
        val hcol = col(ctx).apply {
            addView(tv(ctx, "一人食 · 一周推荐", 16.5f, Res.color(ctx, R.color.secondary_foreground), true))
            addView(tv(ctx, if (empty) "一个人也能好好吃饭，21 餐一次排好" else "想换成一人的吃法？一键替换现在的安排",
                11.5f, Res.color(ctx, R.color.ink_soft)).apply { setPadding(0, Dp.dp(ctx, 4f), 0, 0) })
        }
        head.addView(hcol, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 8f) })
        push(card, head, 0f)
        // 7 天 × 3 餐横滑预览
        val scroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false }
        val rail = row(ctx)
        val days = tplSolo?.days ?: emptyList()
        // Iterates DAY_LABELS rather than the template days, so there is one cell per label;
        // getOrNull leaves day null when the template has fewer days than labels.
        DAY_LABELS.forEachIndexed { idx, label ->
            val day = days.getOrNull(idx)
            val cell = col(ctx).apply {
                val pad = Dp.dp(ctx, 9f); setPadding(pad, pad, pad, pad)
                background = Bg.round(Res.color(ctx, R.color.card), 14f, ctx = ctx)
                layoutParams = LinearLayout.LayoutParams(Dp.dp(ctx, 108f), WRAP_CONTENT)
            }
            // Today's column is bold and tinted by comparing the index with todayDayIndex(), which
            // is evaluated twice per cell.
            cell.addView(tv(ctx, label, 11f, Res.color(ctx, if (idx == todayDayIndex()) R.color.primary_deep else R.color.muted_foreground), idx == todayDayIndex()))
            // Local helper that appends one meal line; a null recipe id is turned into an empty
            // string before recipeNameOf, and the text is kept to one line with an end ellipsis.
            fun line(emoji: String, name: String?) {
                val txt = recipeNameOf(name ?: "")
                cell.addView(tv(ctx, "$emoji $txt", if (emoji == "🌙") 11.5f else 11f, Res.color(ctx, R.color.ink)).apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(0, Dp.dp(ctx, 3f), 0, 0)
                })
            }
            line("🌅", day?.breakfast); line("🍚", day?.lunch); line("🌙", day?.dinner)
            rail.addView(cell)
            // A gap follows every cell including the last, so the scroll ends with trailing space.
            rail.addView(hGap(ctx, 8f))
        }
        scroll.addView(rail)
        push(card, scroll, 12f)
        // 卖点 + 一键按钮
        val meta = row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        meta.addView(tag(ctx, "7 天 × 3 餐", TagTone.LEAF))
        meta.addView(hGap(ctx, 6f))
        meta.addView(tag(ctx, "分量刚好不剩菜", TagTone.MUTED))
        push(card, meta, 4f)
        // empty=true passes confirmReplace=false, so the first-time button never asks; with a plan
        // present it passes true and applySolo confirms before overwriting.
        push(card, button(
            ctx,
            if (empty) "一键生成一人食一周" else "用一人食替换本周安排",
            BtnVariant.PRIMARY, BtnSize.LG, full = true,
        ) { applySolo(!empty) }, 14f)
        return card
    }

    /**
     * Applies the "solo" template and regenerates shopping in one step. The confirmation dialog is
     * shown only when the caller asks for it and store.hasAnyPlan is still true at tap time;
     * otherwise go runs immediately. total is whatever applyTemplate returns and is shown as the
     * meal count.
     */
    private fun applySolo(confirmReplace: Boolean) {
        val go = {
            val total = store.applyTemplate("solo")
            val (lineCount, isEmpty) = store.generateShopping()
            if (isEmpty || lineCount == 0) toastOnce(ctx, "一人食一周已铺好 $total 餐，家里够吃，不用买 ✅") else toastOnce(ctx, "一人食一周已铺好 $total 餐，并生成 $lineCount 项采购 🧺")
            act.rerender()
        }
        if (confirmReplace && store.hasAnyPlan) {
            confirm(ctx, "替换成本周为一人食", "现在排好的餐位会被「一人食」模板全部覆盖，并自动生成本周采购清单，原有安排无法恢复。确定继续吗？", "替换并生成", "再想想") { go() }
        } else go()
    }

    // ===== 生成计划配置（固定入口）=====
    /** 生成计划配置：「选模板生成」与「一人食一周」两个固定入口。 */
    private fun planConfigSection(): View {
        val card = card(ctx, r = 16f, pad = 18f)
        val head = row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(tv(ctx, "生成计划配置", 15.5f, Res.color(ctx, R.color.ink), true), v(ctx, 0, WRAP_CONTENT, 1f))
        // The tag reflects store.hasAnyPlan at render time; it changes only when the page is
        // rendered again.
        head.addView(tag(ctx, if (store.hasAnyPlan) "已有安排" else "未开始", TagTone.MUTED))
        push(card, head, 0f)
        push(card, tv(ctx, "选一套模板一键铺满一周，或快速生成一人食；之后随时可单独换某餐。", 11.5f, Res.color(ctx, R.color.ink_soft)).apply {
            setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f); setPadding(0, Dp.dp(ctx, 6f), 0, 0)
        }, 0f)
        push(card, row(ctx).apply {
            // Baseline alignment is off and both buttons get weight 1 with a fixed 46 height, so
            // they stay the same size whatever their text length.
            gravity = Gravity.CENTER_VERTICAL; isBaselineAligned = false
            // 双按钮同高、按权重等分
            addView(button(ctx, "选模板生成", BtnVariant.PRIMARY, BtnSize.LG) { templateSheet() },
                LinearLayout.LayoutParams(0, Dp.dp(ctx, 46f), 1f))
            addView(hGap(ctx, 10f))
            // Passing store.hasAnyPlan as confirmReplace makes this entry ask only when there is a
            // plan to overwrite.
            addView(button(ctx, "一人食一周", BtnVariant.SOFT, BtnSize.LG) { applySolo(store.hasAnyPlan) },
                LinearLayout.LayoutParams(0, Dp.dp(ctx, 46f), 1f))
        }, 14f)
        return card
    }


    /** 厨房联动：汇总本周菜谱用到的食材，区分库存够用与还需采购；点统计格看明细。 */
    private fun kitchenLink(): View {
        // Walks every day and slot of weekPlan; ids whose recipe cannot be found are skipped and
        // not counted. mealCount therefore counts resolved dishes, not slots: a slot holding 2
        // recipes adds 2.
        var mealCount = 0
        // LinkedHashSet drops ingredient names repeated across dishes while keeping first-seen
        // order, which is the order the missing chips appear in.
        val needed = LinkedHashSet<String>()
        for (d in 0 until 7) for (slot in MEAL_SLOTS) {
            val ids = store.data.weekPlan[d][slot] ?: emptyList()
            for (id in ids) {
                val r = store.recipeById(id) ?: continue
                mealCount++
                for (n in r.ingredients) needed.add(n.name)
            }
        }
        val inStock = store.data.stock
        // Matching is by exact name string only; quantities and units are not compared, so any
        // stock entry with the same name marks the ingredient as matched.
        val stockNames = inStock.map { it.name }.toSet()
        // Example: needed {egg, rice, leek} and stock names {egg} give matched = [egg] and missing
        // = [rice, leek].
        val matched = needed.filter { stockNames.contains(it) }
        val missing = needed.filter { !stockNames.contains(it) }
        val card = card(ctx, r = 16f, pad = 20f)
        push(card, row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, "厨房联动", 15f, Res.color(ctx, R.color.ink), true), v(ctx, 0, WRAP_CONTENT, 1f))
            addView(tag(ctx, "库存 · 计划 · 采购", TagTone.MUTED))
        }, 0f)
        push(card, row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(weightSpacer(ctx))
            addView(tv(ctx, "点数字看明细 ›", 11f, Res.color(ctx, R.color.leaf_deep), true))
        }, 12f)
        // 统计格：本周菜数 / 库存够用 / 需采购 / 待办（可点→明细）
        val stats = row(ctx).apply { isBaselineAligned = false }
        fun statCell(parent: LinearLayout, value: String, label: String, color: Int, kind: String) {
            parent.addView(col(ctx).apply {
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, Dp.dp(ctx, 60f), 1f)
                val p = Dp.dp(ctx, 6f); setPadding(p, p, p, p)
                background = Bg.round(Res.color(ctx, R.color.muted), 14f, ctx = ctx)
                addView(tv(ctx, value, 17f, Res.color(ctx, color), true))
                addView(tv(ctx, label, 10.5f, Res.color(ctx, R.color.ink_soft)).apply {
                    setPadding(0, Dp.dp(ctx, 3f), 0, 0); gravity = Gravity.CENTER
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                isClickable = true
                setOnClickListener { showKitchenStat(act, kind) }
                Anim.press(this, 0.95f)
            })
        }
        statCell(stats, "$mealCount", "本周菜数", R.color.ink, "mealCount")
        stats.addView(hGap(ctx, 8f))
        statCell(stats, "${matched.size}", "库存够用", R.color.primary_deep, "haveIt")
        stats.addView(hGap(ctx, 8f))
        statCell(stats, "${missing.size}", "还需采购", R.color.warm_date, "missIt")
        stats.addView(hGap(ctx, 8f))
        // The to-do figure is the total number of shopping lines, bought or not.
        statCell(stats, "${store.data.shopping.lines.size}", "清单待办", R.color.ink, "todo")
        push(card, stats, 6f)
        // Three outcomes: missing names give a chip list; nothing missing but at least one meal
        // gives the all-in-stock note; no resolved meals gives neither.
        if (missing.isNotEmpty()) {
            push(card, tv(ctx, "这几样家里还没有，采购清单会算进去：", 12f, Res.color(ctx, R.color.ink_soft)).apply {
                setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f)
            }, 14f)
            val scroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false }
            val chips = row(ctx)
            // Only the first 14 missing names become chips; each chip switches to the inventory
            // tab and toasts which name to add there.
            missing.take(14).forEach { n ->
                chips.addView(tv(ctx, n, 11.5f, Res.color(ctx, R.color.warm_ink)).apply {
                    val padH = Dp.dp(ctx, 11f); val padV = Dp.dp(ctx, 6f); setPadding(padH, padV, padH, padV)
                    background = Bg.round(Res.color(ctx, R.color.warm_soft), 999f, ctx = ctx)
                    isClickable = true
                    setOnClickListener { act.goTab("inventory"); toastOnce(ctx, "到库存页点「＋ 添加」补录「$n」") }
                })
                chips.addView(hGap(ctx, 6f))
            }
            scroll.addView(chips); push(card, scroll, 8f)
        } else if (mealCount > 0) {
            push(card, tv(ctx, "本周用到的食材家里都有，库存和计划对得上 👍", 12f, Res.color(ctx, R.color.leaf_deep)).apply {
                setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f)
            }, 14f)
        }
        // 底部联动入口
        push(card, row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(button(ctx, "去补库存", BtnVariant.SOFT, BtnSize.MD) { act.goTab("inventory") }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(hGap(ctx, 9f))
            addView(button(ctx, "看采购清单", BtnVariant.PRIMARY, BtnSize.MD) { act.goTab("shopping") }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }, 14f)
        return card
    }

    private fun todayHero(): View {
        // day indexes both weekPlan and DAY_LABELS, so todayDayIndex() must return a value inside
        // both.
        val day = todayDayIndex()
        val plan = store.data.weekPlan[day]
        val card = card(ctx, r = 14f, pad = 22f)
        push(card, cardHead(ctx, "今天 · ${DAY_LABELS[day]}", "点一下换成别的菜"), 0f)
        // 主图：取第一个有菜的餐位，都没有就放晚餐
        val mainSlot = MEAL_SLOTS.firstOrNull { (plan[it] ?: emptyList()).isNotEmpty() } ?: "dinner"
        val mainIds = plan[mainSlot] ?: emptyList()
        val mainRecipe = mainIds.firstOrNull()?.let { store.recipeById(it) }
        // Uses the id count, not the resolved count: if the first id has no recipe the label reads
        // 还没安排 even when more ids exist; with 3 ids and a resolved first recipe it reads "name 等 3
        // 道".
        val label = when {
            mainRecipe == null -> "还没安排"
            mainIds.size > 1 -> "${mainRecipe.name} 等 ${mainIds.size} 道"
            else -> mainRecipe.name
        }
        val metrics = ctx.resources.displayMetrics
        // Example: with widthPixels 1080 and Dp.dp(ctx, 60f) giving 180, contentW is 900 and heroH
        // is 522 (900 × 0.58).
        val contentW = metrics.widthPixels - Dp.dp(ctx, 60f)
        val heroH = (contentW * 0.58).toInt()
        val hero = FrameLayout(ctx).apply {
            addView(dishImage(ctx, Assets.recipeImage(mainRecipe), contentW, heroH, 18f),
                lp(MATCH_PARENT, MATCH_PARENT))
            // 槽位小标签
            addView(tv(ctx, MEAL_LABELS[mainSlot] ?: "", 11.5f, Res.color(ctx, R.color.primary_foreground), true).apply {
                val p = Dp.dp(ctx, 9f); setPadding(p, Dp.dp(ctx, 4f), p, Dp.dp(ctx, 4f))
                background = Bg.round(Res.color(ctx, R.color.photo_badge_62), 999f, ctx = ctx)
            }, lp(WRAP_CONTENT, WRAP_CONTENT).also { it.gravity = Gravity.START or Gravity.TOP; it.leftMargin = Dp.dp(ctx, 10f); it.topMargin = Dp.dp(ctx, 10f) })
            // 菜名徽章
            addView(tv(ctx, label, 16f, Color.parseColor("#F2EFE0"), true).apply {
                val px = Dp.dp(ctx, 12f)
                setPadding(px, Dp.dp(ctx, 8f), px, Dp.dp(ctx, 8f))
                background = Bg.round(Res.color(ctx, R.color.photo_badge_62), 14f, ctx = ctx)
            }, lp(WRAP_CONTENT, WRAP_CONTENT).also { it.gravity = Gravity.START or Gravity.BOTTOM; it.leftMargin = Dp.dp(ctx, 10f); it.bottomMargin = Dp.dp(ctx, 10f); it.rightMargin = Dp.dp(ctx, 10f) })
            isClickable = true
            // Tapping the hero opens the slot picker for today and the slot chosen above, so it
            // may open breakfast, lunch or dinner depending on the plan.
            setOnClickListener { picker(day, mainSlot) }
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, heroH)
            Anim.press(this, 0.98f)
        }
        push(card, hero, 12f)

        // 其余餐位
        val others = MEAL_SLOTS.filter { it != mainSlot }
        val othersRow = row(ctx)
        others.forEachIndexed { i, slot ->
            val ids = plan[slot] ?: emptyList()
            val rec = ids.firstOrNull()?.let { store.recipeById(it) }
            val sub = when {
                rec == null -> "＋ 添加"
                ids.size > 1 -> "${rec.name} 等${ids.size}道"
                else -> rec.name
            }
            val cell = col(ctx).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                isClickable = true
                setOnClickListener { picker(day, slot) }
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            }
            // Each thumbnail is a third of contentW minus a gap; with contentW 900 and a 30 gap,
            // thumbW is 270 and thumbH 194 (270 × 0.72, truncated).
            val thumbW = (contentW / 3 - Dp.dp(ctx, 10f))
            val thumbH = (thumbW * 0.72).toInt()
            cell.addView(dishImage(ctx, Assets.recipeImage(rec), thumbW, thumbH, 14f))
            cell.addView(tv(ctx, MEAL_LABELS[slot] ?: "", 10.5f, Res.color(ctx, R.color.ink_soft)).apply {
                setPadding(0, Dp.dp(ctx, 6f), 0, 0)
            })
            cell.addView(tv(ctx, sub, 12f, if (rec != null) Res.color(ctx, R.color.ink) else Res.color(ctx, R.color.leaf_deep), rec != null).apply {
                gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
            othersRow.addView(cell)
            // Gaps go only between cells, unlike the horizontal rails, so this row has no trailing
            // space.
            if (i < others.size - 1) othersRow.addView(hGap(ctx, 10f))
        }
        push(card, othersRow, 12f)
        return card
    }

    private fun expiryStrip(): View? {
        // Keeps items whose days-to-expiry is known and at most 3, which includes already expired
        // ones (negative values). Sorting ascending puts the most overdue first; the ?: 0
        // fallbacks never apply because nulls are filtered out above.
        val soon = store.data.stock.filter { val d = daysUntilExpiry(it.expiryDate); d != null && d <= 3 }
            .sortedWith(Comparator { a, b -> (daysUntilExpiry(a.expiryDate) ?: 0).compareTo(daysUntilExpiry(b.expiryDate) ?: 0) })
        if (soon.isEmpty()) return null
        val wrap = col(ctx)
        wrap.addView(sectionTitle(ctx, "快到期了，先吃掉 👀"))
        val scroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false }
        val r = row(ctx)
        soon.forEach { s ->
            val d = daysUntilExpiry(s.expiryDate) ?: 0
            val item = col(ctx).apply {
                val p = Dp.dp(ctx, 12f); setPadding(p, p, p, p)
                background = Bg.round(Res.color(ctx, R.color.warm_soft), 18f, ctx = ctx)
                layoutParams = LinearLayout.LayoutParams(Dp.dp(ctx, 150f), WRAP_CONTENT)
                isClickable = true
                // Each card opens that stock item through the activity by id.
                setOnClickListener { act.openStock(s.id) }
            }
            item.addView(tv(ctx, s.name, 14f, Res.color(ctx, R.color.warm_ink), true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            // Example: d = -2 reads 已过期 2 天, d = 0 今天到期, d = 1 明天到期, d = 3 "3 天后到期".
            val txt = when { d < 0 -> "已过期 ${-d} 天"; d == 0 -> "今天到期"; d == 1 -> "明天到期"; else -> "$d 天后到期" }
            item.addView(tv(ctx, txt, 12f, Res.color(ctx, R.color.warm_date)).apply { setPadding(0, Dp.dp(ctx, 5f), 0, 0) })
            item.addView(tv(ctx, "库存 ${s.stock}${s.unit} · ${formatDateCN(s.expiryDate)}", 11f, Res.color(ctx, R.color.ink_soft)).apply { setPadding(0, Dp.dp(ctx, 3f), 0, 0) })
            r.addView(item); r.addView(hGap(ctx, 10f))
        }
        scroll.addView(r)
        push(wrap, scroll, 10f)
        return wrap
    }

    private fun weekSummary(): View {
        var planned = 0
        // Counts slots holding at least one dish, so a slot with several dishes still counts once.
        for (d in 0 until 7) for (s in MEAL_SLOTS) if ((store.data.weekPlan[d][s] ?: emptyList()).isNotEmpty()) planned++
        val card = card(ctx, r = 16f, pad = 20f)
        // The denominator is the fixed 28; for example 14 planned slots show "14 / 28", a
        // half-filled bar and 14 remaining.
        push(card, cardHead(ctx, "本周完成度", "$planned / 28 餐位"), 0f)
        val bar = FillBarView(ctx).apply {
            setRatio(planned / 28.0); setBarColor(Res.color(ctx, R.color.primary)); setTrackColor(Res.color(ctx, R.color.muted))
        }
        push(card, bar, 12f)
        // 进度条高度
        bar.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Dp.dp(ctx, 8f))
        push(card, tv(ctx, "已排 $planned 餐，还剩 ${28 - planned} 个餐位空着", 12f, Res.color(ctx, R.color.ink_soft)), 9f)
        return card
    }

    private fun dayRail(): View {
        val scroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false }
        val r = row(ctx)
        // One card per day index 0..6, each followed by a gap, inside a horizontal scroll.
        for (i in 0 until 7) {
            r.addView(dayCard(i)); r.addView(hGap(ctx, 10f))
        }
        scroll.addView(r)
        scroll.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        return scroll
    }

    private fun dayCard(day: Int): View {
        val plan = store.data.weekPlan[day]
        val isToday = day == todayDayIndex()
        val card = col(ctx).apply {
            val p = Dp.dp(ctx, 12f); setPadding(p, p, p, p)
            // Today's card gets the mist fill plus a leaf-coloured border; other days use the
            // plain card colour with no border.
            background = Bg.round(Res.color(ctx, if (isToday) R.color.mist else R.color.card), 20f, if (isToday) Res.color(ctx, R.color.leaf) else null, ctx = ctx)
            elevation = Dp.dp(ctx, 1f).toFloat()
            layoutParams = LinearLayout.LayoutParams(Dp.dp(ctx, 158f), WRAP_CONTENT)
        }
        // 星期头
        push(card, row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, DAY_LABELS[day] + if (isToday) " · 今天" else "", 14f, if (isToday) Res.color(ctx, R.color.leaf_deep) else Res.color(ctx, R.color.ink), true), v(ctx, 0, WRAP_CONTENT, 1f))
            // The small 复制 link opens copyDay for this day; it is independent of the row taps
            // below.
            addView(tv(ctx, "复制", 11f, Res.color(ctx, R.color.leaf_deep)).apply { isClickable = true; setOnClickListener { copyDay(day) } })
        }, 0f)
        for (slot in MEAL_SLOTS) {
            val ids = plan[slot] ?: emptyList()
            // mapNotNull drops ids without a recipe, so unlike todayHero the label here counts
            // resolved dishes only.
            val names = ids.mapNotNull { store.recipeById(it)?.name }
            // Example: names [A, B, C] read "A 等3道"; an empty list shows the add prompt in leaf
            // colour.
            val label = when { names.isEmpty() -> "＋ 添加"; names.size > 1 -> "${names[0]} 等${names.size}道"; else -> names[0] }
            push(card, row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                setOnClickListener { picker(day, slot) }
                addView(tv(ctx, MEAL_LABELS[slot] ?: "", 10.5f, Res.color(ctx, R.color.ink_soft)), v(ctx, Dp.dp(ctx, 30f), WRAP_CONTENT))
                addView(tv(ctx, label, 12.5f, if (names.isNotEmpty()) Res.color(ctx, R.color.ink) else Res.color(ctx, R.color.leaf_deep)), v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 4f) })
            }, 7f)
        }
        return card
    }

    // ===== 营养建议 =====
    private fun buildAdvice(): View? {
        // Counts resolved dishes across the week; a dish counts as vegetable if any ingredient has
        // category "vegetable", and as protein if any is meat, seafood or eggmilk, so one dish can
        // add to both.
        var count = 0; var veg = 0; var protein = 0
        for (d in 0 until 7) {
            for (slot in MEAL_SLOTS) {
                val ids = store.data.weekPlan[d][slot] ?: emptyList()
                for (id in ids) {
                    val r = store.recipeById(id) ?: continue
                    count++
                    if (r.ingredients.any { it.category == "vegetable" }) veg++
                    if (r.ingredients.any { it.category == "meat" || it.category == "seafood" || it.category == "eggmilk" }) protein++
                }
            }
        }
        // Returns no card when no dish resolves, which render skips.
        if (count == 0) return null
        val tips = mutableListOf<String>()
        // Thresholds use integer division: with count 7, count / 2 is 3, so 3 vegetable dishes
        // avoid the tip and 2 trigger it.
        if (veg < count / 2) tips.add("这周蔬菜偏少，可以再加 1-2 道时蔬，比如蒜蓉时蔬、西兰花炒虾仁。")
        if (protein < count / 2) tips.add("优质蛋白稍不足，建议补一道蒸蛋羹、清蒸巴沙鱼或香菇滑鸡。")
        // Any week with fewer than 20 resolved dishes also gets the fill-the-week tip, independent
        // of the balance checks.
        if (count < 20) tips.add("一周还空着不少餐位，用模板一键补齐 7 天会更省心。")
        // The balanced message appears only when none of the three tips applied.
        if (tips.isEmpty()) tips.add("安排得挺均衡：蔬菜和蛋白都有照顾到，保持这个节奏 👍")
        val card = card(ctx, r = 16f, pad = 20f)
        push(card, row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, "本周膳食建议", 15f, Res.color(ctx, R.color.ink), true), v(ctx, 0, WRAP_CONTENT, 1f))
            addView(tag(ctx, "共 $count 餐", TagTone.LEAF))
        }, 0f)
        tips.forEach { line ->
            push(card, row(ctx).apply {
                addView(tv(ctx, "·", 14f, Res.color(ctx, R.color.primary), true))
                addView(tv(ctx, line, 13f, Res.color(ctx, R.color.ink_soft)).apply { setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f) }, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 7f) })
            }, 10f)
        }
        return card
    }

    // ===== 模板面板 =====
    private fun templateSheet() {
        // Mutable boxes shared by the click lambdas: chosen holds the selected template, dlgRef
        // the dialog, which does not exist until sheet() returns at the end.
        val chosen = Ref.ObjectRef<MealTemplate>()
        val dlgRef = Ref.ObjectRef<Dialog>()
        val panel = col(ctx)
        panel.addView(tv(ctx, "选择膳食模板", 17f, Res.color(ctx, R.color.ink), true))
        panel.addView(tv(ctx, "点一下任意模板即可生成（会先确认一次），不用再翻到底部点按钮。铺满 7 天早/午/晚三餐（共 21 餐），加餐位保持空着。", 12.5f, Res.color(ctx, R.color.ink_soft)).apply {
            setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f); setPadding(0, Dp.dp(ctx, 6f), 0, 0)
        })
        // Tapping with nothing selected only toasts; otherwise it goes through askApply, which may
        // confirm before applying.
        val applyBtn = button(ctx, "使用模板生成", BtnVariant.PRIMARY, BtnSize.LG, full = true) {
            val t = chosen.element
            if (t == null) toastOnce(ctx, "先选一个模板")
            else askApply(t, dlgRef)
        }
        val list = col(ctx)
        // renderCards also rewrites applyBtn's text, so the button must exist before the list is
        // first rendered.
        renderCards(list, applyBtn, chosen, dlgRef)
        push(panel, list, 12f)
        push(panel, tv(ctx, "生成后仍可点任意餐位单独更换食谱；已有安排会被模板覆盖，届时会再确认一次。", 11.5f, Res.color(ctx, R.color.muted_foreground)).apply { setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f) }, 6f)
        push(panel, row(ctx).apply {
            addView(button(ctx, "取消", BtnVariant.GHOST, BtnSize.LG) { dlgRef.element?.dismiss() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(hGap(ctx, 10f))
            addView(applyBtn, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.6f))
        }, 18f)
        // The dialog reference is stored only after sheet() returns; every dismiss on this panel
        // goes through dlgRef.element with a safe call.
        dlgRef.element = sheet(ctx, panel)
    }

    /**
     * Applies the template, regenerates shopping, closes the template dialog, toasts the result
     * and rerenders the page; the first toast names the template, the second does not.
     */
    private fun applyTpl(t: MealTemplate, dlgRef: Ref.ObjectRef<Dialog>) {
        val total = store.applyTemplate(t.key)
        val (lineCount, isEmpty) = store.generateShopping()
        dlgRef.element?.dismiss()
        if (isEmpty || lineCount == 0) toastOnce(ctx, "已用「${t.name}」铺好 $total 道菜，家里库存够了，这次不用买 ✅") else toastOnce(ctx, "已铺好 $total 道菜，并生成 $lineCount 项采购清单 🧺")
        act.rerender()
    }

    // ===== 自定义一周模板（看广告解锁）=====


    /** 已有安排时先二次确认（会覆盖当前周），通过后执行模板铺设+采购生成并关弹窗。 */
    private fun askApply(t: MealTemplate, dlgRef: Ref.ObjectRef<Dialog>) {
        // Overwriting an existing plan needs confirmation; with no plan the template is applied
        // directly.
        if (store.hasAnyPlan) {
            confirm(ctx, "覆盖当前周计划", "使用「${t.name}」会把现在排好的餐位全部替换，并自动生成本周采购清单（原有安排无法恢复）。确定继续吗？", "覆盖并生成", "再想想") {
                applyTpl(t, dlgRef)
            }
        } else {
            applyTpl(t, dlgRef)
        }
    }

    /** 自定义模板的广告门控：需看完激励广告才放行；
     *  广告关闭（adsEnabled=false）或免广告生效（AdFree）时直接执行。 */
    private fun unlockWithAd(onUnlocked: (Boolean) -> Unit) {
        // With ads disabled or AdFree active the callback runs at once and no dialog is shown.
        if (!RemoteConfig.adsEnabled() || AdFree.isActive) {
            onUnlocked(true)
            return
        }
        confirm(
            ctx,
            "解锁「自定义一周」",
            "使用自定义一周模板需要观看一段激励视频广告。\n看完广告即解锁今日使用权益，广告可随时关闭，但看完才计入解锁。",
            "确认观看", "暂不需要",
        ) {
            // onUnlocked runs only from onReward; onResult with rewarded=false just toasts. Every
            // call in this method passes true to the callback.
            RewardedAd.show(act, bypassFrequency = false, bypassAdFree = false, onReward = {
                onUnlocked(true)
            }, onResult = { rewarded ->
                if (!rewarded) toastOnce(ctx, "需看完激励广告才能解锁自定义模板")
            })
        }
    }

    /**
     * Loads the saved custom week; a null result toasts and stops. Otherwise it follows the same
     * confirm-if-planned rule as askApply.
     */
    private fun applySavedCustom() {
        val saved = CustomWeekStore.load()
        if (saved == null) { toastOnce(ctx, "模板数据缺失，请重新创建"); return }
        if (store.hasAnyPlan) {
            confirm(
                ctx,
                "覆盖当前周计划",
                "使用已保存的自定义模板会把现在排好的餐位全部替换，并自动生成本周采购清单。确定继续吗？",
                "覆盖并生成", "再想想",
            ) { applySavedCustomNow(saved) }
        } else applySavedCustomNow(saved)
    }

    /**
     * saved is a list of per-day maps from slot to recipe ids, applied by applyCustomPlan; total
     * is its return value, then shopping is regenerated and the page rerendered.
     */
    private fun applySavedCustomNow(saved: List<Map<String, List<String>>>) {
        val total = store.applyCustomPlan(saved)
        val (lineCount, isEmpty) = store.generateShopping()
        if (isEmpty || lineCount == 0) toastOnce(ctx, "已按你的自定义模板铺好 $total 道菜 ✅")
        else toastOnce(ctx, "已铺好 $total 道菜，并生成 $lineCount 项采购清单 🧺")
        act.rerender()
    }

    /** 模板列表顶部「自定义模板」条目：看广告解锁后才可进入编辑器。 */
    private fun customEditCard(dlgRef: Ref.ObjectRef<Dialog>): View {
        // The card dismisses the template dialog first, then runs the ad gate; only after
        // unlocking does a dialog offer to open the custom-week editor via act.openCustomWeek().
        val card = col(ctx).apply {
            val p = Dp.dp(ctx, 14f); setPadding(p, p, p, p)
            background = Bg.round(Res.color(ctx, R.color.mist), 16f, Res.color(ctx, R.color.primary), 1.5f, ctx)
            isClickable = true
            setOnClickListener {
                dlgRef.element?.dismiss()
                unlockWithAd { ok -> if (ok) confirm(ctx, "🎉 已解锁今日自定义模板", "今日的「自定义一周」已解锁！现在可以去勾选每天早/午/晚/加餐想吃的菜，保存成专属模板，随时一键铺满本周。今天的解锁权益全天有效。", "去创建模板", "稍后再说") { act.openCustomWeek() } }
            }
        }
        card.addView(tv(ctx, "✏️ 自定义一周（看广告解锁）", 15f, Res.color(ctx, R.color.ink), true))
        card.addView(tv(ctx, "勾选每天早/午/晚/加餐想吃的菜，保存成专属模板，随时一键铺满本周。使用需看完一段激励视频广告。", 12f, Res.color(ctx, R.color.ink_soft)).apply {
            setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f); setPadding(0, Dp.dp(ctx, 5f), 0, 0)
        })
        return card
    }

    /** 使用已保存自定义一周（需看广告解锁），直接用上次勾选一键铺满本周。 */
    private fun customApplyCard(dlgRef: Ref.ObjectRef<Dialog>): View {
        val saved = CustomWeekStore.load()
        // Sums list sizes across every day and slot; for example two days each holding lunch [a,
        // b] and dinner [c] give 6. A null load shows 0.
        val total = saved?.sumOf { w -> w.values.sumOf { it.size } } ?: 0
        val card = col(ctx).apply {
            val p = Dp.dp(ctx, 14f); setPadding(p, p, p, p)
            background = Bg.round(Res.color(ctx, R.color.muted), 16f, ctx = ctx)
            isClickable = true
            // Dismisses the template dialog before the ad gate, then applies the saved week once
            // unlocked.
            setOnClickListener { dlgRef.element?.dismiss(); unlockWithAd { ok -> if (ok) applySavedCustom() } }
        }
        card.addView(row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, "▶ 使用我的自定义模板", 15f, Res.color(ctx, R.color.ink), true), v(ctx, 0, WRAP_CONTENT, 1f))
            addView(tv(ctx, "已存 $total 道", 11f, Res.color(ctx, R.color.leaf_deep), true))
        })
        card.addView(tv(ctx, "直接用上次勾选保存的一周蓝图铺满本周（同样需看完一个激励广告）。", 12f, Res.color(ctx, R.color.ink_soft)).apply {
            setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f); setPadding(0, Dp.dp(ctx, 5f), 0, 0)
        })
        return card
    }

    /** 渲染模板卡片列表（点卡片=选中并申请生成，radio 标记选中态）。 */
    private fun renderCards(list: LinearLayout, applyBtn: TextView, chosen: Ref.ObjectRef<MealTemplate>, dlgRef: Ref.ObjectRef<Dialog>) {
        // Rebuilds the whole list on each call, so a tap re-renders all cards to move the selected
        // state.
        list.removeAllViews()
        // 自定义模板：看广告解锁后才可编辑创建，放在列表最顶部
        push(list, customEditCard(dlgRef), 10f)
        // 已保存则额外露出「使用自定义一周」一键铺满（看广告解锁后直接用上次蓝图）
        if (CustomWeekStore.hasSaved()) push(list, customApplyCard(dlgRef), 10f)
        TEMPLATES.forEach { t ->
            val sel = chosen.element?.key == t.key
            val card = col(ctx).apply {
                val p = Dp.dp(ctx, 14f); setPadding(p, p, p, p)
                background = Bg.round(
                    if (sel) Res.color(ctx, R.color.mist) else Res.color(ctx, R.color.muted),
                    16f, if (sel) Res.color(ctx, R.color.primary) else null, 1.5f, ctx
                )
                isClickable = true
                // A tap selects the template, re-renders the list to show the check mark and
                // immediately starts askApply, so the bottom button is not needed to apply.
                setOnClickListener { _: View -> chosen.element = t; renderCards(list, applyBtn, chosen, dlgRef); askApply(t, dlgRef) }
            }
            card.addView(row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(tv(ctx, t.name, 15f, Res.color(ctx, R.color.ink), true), v(ctx, 0, WRAP_CONTENT, 1f))
                addRadioDot(this, sel)
            })
            card.addView(tv(ctx, t.desc, 12f, Res.color(ctx, R.color.ink_soft)).apply {
                setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f); setPadding(0, Dp.dp(ctx, 5f), 0, 0)
            })
            // 午/晚每餐的菜数
            val dishCount = dishesFor(t.people, "lunch")
            card.addView(tv(ctx, "${t.people} 人吃饭 · 午/晚各 $dishCount 道菜（含配菜与汤） · 铺满 7 天", 11f, Res.color(ctx, R.color.muted_foreground)).apply {
                setPadding(0, Dp.dp(ctx, 3f), 0, 0)
            })
            // The preview line lists day 0 (Monday) dishes only, via namesOf.
            card.addView(tv(ctx, "周一｜早 ${namesOf(t, "breakfast")}｜午 ${namesOf(t, "lunch")}｜晚 ${namesOf(t, "dinner")}", 11f, Res.color(ctx, R.color.leaf_deep)).apply { setPadding(0, Dp.dp(ctx, 6f), 0, 0) })
            push(list, card, 10f)
        }
        // The button text follows the current selection and is refreshed on every render.
        applyBtn.text = if (chosen.element == null) "使用模板生成" else "使用「${chosen.element!!.name}」生成"
    }

    /**
     * Resolves the template's day-0 dishes for a slot to names, drops empty names and joins the
     * rest with 、.
     */
    private fun namesOf(t: MealTemplate, slot: String): String =
        dishesOfDay(t, 0, slot).map { recipeNameOf(it) }.filter { it.isNotEmpty() }.joinToString("、")

    /**
     * Selected: filled primary circle with a check mark. Unselected: transparent circle with a
     * line-coloured stroke and empty text. Fixed 24 by 24 size.
     */
    private fun addRadioDot(row: LinearLayout, on: Boolean) {
        val dot = tv(ctx, if (on) "✓" else "", 13f, Res.color(ctx, R.color.primary_foreground), true).apply {
            gravity = Gravity.CENTER
            val circle = Bg.circle(if (on) Res.color(ctx, R.color.primary) else Color.TRANSPARENT)
            if (!on) circle.setStroke(Dp.dp(ctx, 1.5f), Res.color(ctx, R.color.line))
            background = circle
        }
        row.addView(dot, v(ctx, Dp.dp(ctx, 24f), Dp.dp(ctx, 24f)))
    }

    private fun copyYesterday() {
        val day = todayDayIndex()
        // Index 0 has no earlier day in weekPlan; the week does not wrap around to the previous
        // Sunday.
        if (day == 0) { toastOnce(ctx, "今天是周一，没有昨天可复制"); return }
        val src = DAY_LABELS[day - 1]; val dst = DAY_LABELS[day]
        confirm(ctx, "复制昨日安排", "把${src}的餐位覆盖到今天（$dst）？") {
            // copyDay returns the number of slots copied; 0 means the source day had nothing and
            // gives a different toast.
            val copied = store.copyDay(day - 1, day)
            if (copied == 0) toastOnce(ctx, "昨天还没排菜") else toastOnce(ctx, "已复制 $copied 个餐位")
            act.rerender()
        }
    }

    private fun copyDay(fromDay: Int) {
        // others keeps ascending order without fromDay, so dialog position i maps to others[i]:
        // from day 2, the third item (i = 2) targets day 3.
        val others = (0 until 7).filter { it != fromDay }
        val items = others.map { DAY_LABELS[it] }.toTypedArray()
        AlertDialog.Builder(ctx).setTitle("把${DAY_LABELS[fromDay]}复制到")
            .setItems(items) { _, i ->
                val copied = store.copyDay(fromDay, others[i])
                if (copied == 0) toastOnce(ctx, "${DAY_LABELS[fromDay]}还没排菜") else toastOnce(ctx, "已复制 $copied 个餐位")
                act.rerender()
            }.setNegativeButton("取消", null).show()
    }

    // ===== 餐位选菜 / 替换 =====
    /** picker：该餐位已有菜 → 列表可点（换菜/移除/查看详情）；没有 → 直接进挑菜。 */
    fun picker(day: Int, slot: String) {
        // An empty slot skips this list and opens the add sheet directly.
        val ids = store.dishesAt(day, slot)
        if (ids.isEmpty()) { pickSheet(day, slot); return }
        val dlgRef = Ref.ObjectRef<Dialog>()
        val panel = col(ctx)
        panel.addView(tv(ctx, "${DAY_LABELS[day]} · ${MEAL_LABELS[slot]}", 17f, Res.color(ctx, R.color.ink), true))
        panel.addView(tv(ctx, "这一餐共 ${ids.size} 道菜，可逐道更换或移除。", 12f, Res.color(ctx, R.color.ink_soft)).apply { setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f); setPadding(0, Dp.dp(ctx, 6f), 0, 0) })
        val listWrap = col(ctx)
        pickerRenderList(listWrap, day, slot, dlgRef)
        push(panel, listWrap, 12f)
        push(panel, button(ctx, "＋ 再加一道菜", BtnVariant.PRIMARY, BtnSize.LG, full = true) {
            dlgRef.element?.dismiss(); pickSheet(day, slot)
        }, 4f)
        push(panel, button(ctx, "清空这一餐", BtnVariant.GHOST, BtnSize.MD, full = true) {
            // ids.size is captured when the picker opens, so the message quotes the count at that
            // time.
            confirm(ctx, "清空${DAY_LABELS[day]}${MEAL_LABELS[slot]}", "这一餐的 ${ids.size} 道菜都会被移除，其他餐位不受影响。", "清空", "再想想") {
                // Passing null to setMeal empties the slot; the dialog is dismissed before the
                // page rerenders.
                store.setMeal(day, slot, null); dlgRef.element?.dismiss(); act.rerender(); toastOnce(ctx, "已清空")
            }
        }, 10f)
        dlgRef.element = sheet(ctx, panel)
    }

    /**
     * Re-reads the slot from the store on every call, so after a removal the list reflects the
     * current dishes; ids without a recipe are skipped.
     */
    private fun pickerRenderList(list: LinearLayout, day: Int, slot: String, dlgRef: Ref.ObjectRef<Dialog>) {
        list.removeAllViews()
        val ids = store.dishesAt(day, slot)
        ids.forEach { rid ->
            val r = store.recipeById(rid) ?: return@forEach
            val card = col(ctx).apply {
                val p = Dp.dp(ctx, 12f); setPadding(p, p, p, p)
                background = Bg.round(Res.color(ctx, R.color.muted), 16f, ctx = ctx)
            }
            card.addView(row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                val sz = Dp.dp(ctx, 46f)
                addView(dishImage(ctx, Assets.recipeImage(r), sz, sz, 12f))
                addView(col(ctx).apply {
                    addView(tv(ctx, r.name, 14f, Res.color(ctx, R.color.ink), true))
                    addView(tv(ctx, "${r.minutes}分钟 · ${r.difficulty}", 11f, Res.color(ctx, R.color.ink_soft)).apply { setPadding(0, Dp.dp(ctx, 3f), 0, 0) })
                }, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 10f) })
            })
            push(card, row(ctx).apply {
                addView(button(ctx, "更换", BtnVariant.SOFT, BtnSize.SM) { dlgRef.element?.dismiss(); pickSheet(day, slot, rid) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(hGap(ctx, 8f))
                addView(button(ctx, "移除", BtnVariant.GHOST, BtnSize.SM) {
                    store.removeDish(day, slot, rid); toastOnce(ctx, "已移除「${r.name}」")
                    // The page is rerendered and this list rebuilt in place, so the picker stays
                    // open after a removal; removing the last dish leaves the empty-slot message
                    // below.
                    act.rerender(); pickerRenderList(list, day, slot, dlgRef)
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(hGap(ctx, 8f))
                addView(button(ctx, "详情", BtnVariant.PRIMARY, BtnSize.SM) { dlgRef.element?.dismiss(); act.openDetail(rid) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }, 10f)
            push(list, card, 9f)
        }
        if (ids.isEmpty()) list.addView(tv(ctx, "这一餐还没有安排菜。", 12.5f, Res.color(ctx, R.color.ink_soft)))
    }

    /** pickSheet(day, slot, replaceId=null)：有 replaceId → 替换；否则追加为另一道菜。 */
    private fun pickSheet(day: Int, slot: String, replaceId: String? = null) {
        // With replaceId the sheet replaces that dish; without it the chosen recipe is added to
        // the slot.
        val dlgRef = Ref.ObjectRef<Dialog>()
        val panel = col(ctx)
        val title = if (replaceId == null) "为 ${DAY_LABELS[day]} · ${MEAL_LABELS[slot]} 加一道菜"
            else "换掉「${store.recipeById(replaceId)?.name ?: "这道菜"}」"
        panel.addView(tv(ctx, title, 17f, Res.color(ctx, R.color.ink), true))
        push(panel, button(ctx, "从食谱库挑", BtnVariant.PRIMARY, BtnSize.MD, full = true) {
            // The full recipe library flow receives the same day, slot and replaceId, so it can
            // either add or replace.
            dlgRef.element?.dismiss(); act.openPick(day, slot, replaceId)
        }, 12f)
        // 快速选择：能做优先
        panel.addView(tv(ctx, "快速选择（家里能做优先）", 13.5f, Res.color(ctx, R.color.ink), true).apply { setPadding(0, Dp.dp(ctx, 16f), 0, 0) })
        // Orders by cookableNow descending (b compared with a), so recipes cookable from current
        // stock come first; the stable sort keeps library order among ties, then only 12 are
        // shown.
        val quick = store.data.recipes.sortedWith(Comparator { a, b -> compareValues(store.cookableNow(b), store.cookableNow(a)) }).take(12)
        quick.forEach { r ->
            val row = row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                val p = Dp.dp(ctx, 10f); setPadding(p, p, p, p)
                background = Bg.round(Res.color(ctx, R.color.muted), 14f, ctx = ctx)
                isClickable = true
                setOnClickListener {
                    // Chooses add or replace by replaceId, then closes the sheet, rerenders and
                    // toasts the matching message.
                    if (replaceId == null) store.addDish(day, slot, r.id) else store.replaceDish(day, slot, replaceId, r.id)
                    dlgRef.element?.dismiss(); act.rerender(); toastOnce(ctx, if (replaceId == null) "已加入「${r.name}」" else "已换成「${r.name}」")
                }
            }
            val sz = Dp.dp(ctx, 44f)
            row.addView(dishImage(ctx, Assets.recipeImage(r), sz, sz, 12f))
            row.addView(col(ctx).apply {
                addView(tv(ctx, r.name, 13.5f, Res.color(ctx, R.color.ink), true))
                addView(tv(ctx, "${r.minutes}分钟 · ${r.difficulty}", 11f, Res.color(ctx, R.color.ink_soft)).apply { setPadding(0, Dp.dp(ctx, 3f), 0, 0) })
            }, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 10f) })
            push(panel, row, 9f)
        }
        dlgRef.element = sheet(ctx, panel)
    }

    /** 预览格：数值 + 小标签，按权重均分一行。 */
    private fun pickPreviewCell(label: String, value: String): View {
        // Builds a cell with the value above a small label; weight 1 gives each cell an equal
        // share of its row.
        return col(ctx).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            val p = Dp.dp(ctx, 11f); setPadding(p, p, p, p)
            background = Bg.round(Res.color(ctx, R.color.muted), 14f, ctx = ctx)
            addView(tv(ctx, value, 14.5f, Res.color(ctx, R.color.ink), true))
            addView(tv(ctx, label, 11f, Res.color(ctx, R.color.ink_soft)).apply { setPadding(0, Dp.dp(ctx, 4f), 0, 0) })
        }
    }
}
