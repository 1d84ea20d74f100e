/*
 * Renders stock from the store in two zones: fresh items as counts with expiry, and pantry items
 * as fill levels with restock reminders. A card on top lists pantry items whose reminder date has
 * come. Each button calls one store method and then act.rerender, which rebuilds this page from
 * store data. An item with no fill level gets one derived from its piece count. The reminder date
 * is the snooze date when one is set; otherwise it is computed from days until out, lead days and
 * purchase date.
 */
package com.garvira.planner

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * 库存页：
 *  顶部「该补货了」（到了提醒日的调料）+ 冰箱（生鲜件数、到期、计划里哪顿要用）+ 调料架（余量水位、倒一点、补货提醒）
 *  + 恢复默认库存。每次改动后 act.rerender() 整页重建。
 */
class InventoryPage(private val act: MainActivity) {
    private val ctx: Context = act
    private val store: Store get() = act.store

    fun build(): View {
        val sc = PageScaffold(ctx)
        // Zones are read once per build. The due list is the pantry items that isReminderDue
        // accepts, and it drives both the subtitle count and the top card.
        val fresh = store.stockOfZone("fresh")
        val pantry = store.stockOfZone("pantry")
        val due = pantry.filter { isReminderDue(it) }
        sc.header(title = "库存",
            subtitle = "冰箱 ${fresh.size} 样 · 调料 ${pantry.size} 样" + if (due.isNotEmpty()) " · ${due.size} 样该补货" else "")
        sc.mount()
        val c = sc.content

        // When stock is non-empty but neither zone has items, the sections still show, each with
        // its empty hint.
        if (store.data.stock.isEmpty()) {
            push(c, emptyState(ctx, ART.STOCK, "库存还是空的",
                "把冰箱里的菜和常用调料记下来，排菜、买菜时就知道家里还有什么。",
                button(ctx, "＋ 添加食材", BtnVariant.PRIMARY, BtnSize.LG, full = true) { act.openStock(null, "vegetable") }), 24f)
        } else {
            // The due card appears only when at least one pantry item is due, and it sits above
            // both sections.
            if (due.isNotEmpty()) push(c, dueCard(due), 4f)
            push(c, section("冰箱 🧊", "＋ 添加", "vegetable", "冰箱", "冰箱里还没记东西，点「＋ 添加」记一样。", fresh, ::freshRow), 14f)
            push(c, section("调料 🧂", "＋ 添加调料", "seasoning", "调料架", "调料架还是空的，点「＋ 添加调料」记一样。", pantry, ::pantryRow), 18f)
        }

        push(c, button(ctx, "恢复默认库存", BtnVariant.GHOST, BtnSize.MD, full = true) {
            // The store reset runs only from the confirm callback, and the toast follows the
            // rebuild.
            confirm(ctx, "恢复默认库存", "现在的库存会被换成内置的一份默认库存，食谱和计划不变。",
                okText = "恢复", cancelText = "再想想", danger = true, onOk = {
                    store.resetStockToDefaults(); act.rerender(); toastOnce(ctx, "已恢复默认库存")
                })
        }, 22f)

        act.keepScroll(sc, "inventory")
        return sc.root
    }

    // —— 该补货了：到了提醒日（或推迟到的日子）的调料 ——
    private fun dueCard(due: List<StockItem>): View {
        val box = card(ctx, 16f, 18f)
        // Replaces the card's background with the warm tone to set it apart from the zone cards.
        box.background = Bg.round(Res.color(ctx, R.color.warm_soft), 16f, ctx = ctx)
        push(box, cardHead(ctx, "该补货了 · ${due.size} 样", "到了提醒日的调料；买回来了点「已买过」"), 0f)
        due.forEach { s ->
            val item = col(ctx)
            val head = row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
            head.addView(tv(ctx, ingEmojiOf(s.name, s.category), 20f, Res.color(ctx, R.color.ink)))
            head.addView(col(ctx).apply {
                addView(tv(ctx, s.name, 14.5f, Res.color(ctx, R.color.warm_ink), bold = true))
                addView(tv(ctx, "${FILL_LABEL[fillOf(s)] ?: ""} · 提醒日 ${formatDateCN(dueDateOf(s) ?: "")}", 11.5f,
                    Res.color(ctx, R.color.warm_date)).apply { setPadding(0, Dp.dp(ctx, 3f), 0, 0) })
            }, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 10f) })
            item.addView(head)
            val acts = row(ctx)
            acts.addView(button(ctx, "已买过", BtnVariant.PRIMARY, BtnSize.SM) {
                store.markRestocked(s.id); act.rerender(); toastOnce(ctx, "「${s.name}」已补满，重新开始计时")
            })
            acts.addView(hGap(ctx, 8f))
            acts.addView(button(ctx, "晚点提醒", BtnVariant.GHOST, BtnSize.SM) {
                store.snoozeReminder(s.id); act.rerender()
                // The toast works out the date as two days from today itself, instead of reading
                // the snooze date back from the store.
                toastOnce(ctx, "好的，${formatDateCN(shiftISO(todayISO(), 2))}再提醒「${s.name}」")
            })
            acts.addView(hGap(ctx, 8f))
            acts.addView(button(ctx, "加入清单", BtnVariant.OUTLINE, BtnSize.SM) {
                // The store skips a name already on the list, so the toast says which case it was.
                val had = store.data.shopping.lines.any { it.name == s.name }
                store.addReminderToShopping(s.id); act.rerender()
                toastOnce(ctx, if (had) "清单里已经有「${s.name}」了" else "已把「${s.name}」加入采购清单 🧺")
            })
            push(item, acts, 10f)
            push(box, item, 14f)
        }
        return box
    }

    // —— 冰箱 / 调料架一节：标题 + 添加、货架标签、逐条（空时一句提示）——
    private fun section(title: String, add: String, addCategory: String, shelf: String, empty: String,
                        items: List<StockItem>, rowOf: (StockItem) -> View): View {
        val wrap = col(ctx)
        val head = row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(sectionTitle(ctx, title), v(ctx, 0, WRAP_CONTENT, 1f))
        head.addView(button(ctx, add, BtnVariant.SOFT, BtnSize.SM) { act.openStock(null, addCategory) })
        wrap.addView(head)
        // The shelf label counts the items passed in, which for both callers is the zone list.
        push(wrap, Kitchen.shelfLabel(ctx, "$shelf · 共 ${items.size} 样",
            tv(ctx, "点一条可修改", 10.5f, Res.color(ctx, R.color.muted_foreground))), 10f)
        if (items.isEmpty()) {
            push(wrap, tv(ctx, empty, 12f, Res.color(ctx, R.color.ink_soft)), 10f)
            return wrap
        }
        items.forEach { s -> push(wrap, rowOf(s), 10f) }
        return wrap
    }

    // —— 冰箱：生鲜件数 ± 、到期、计划里哪顿要用 ——
    private fun freshRow(s: StockItem): View {
        val box = card(ctx, 16f, 12f)
        box.isClickable = true
        // Tapping anywhere on the fresh card opens the editor for this item; openStock with null
        // opens a new one in the given category, as the add buttons do.
        box.setOnClickListener { act.openStock(s.id) }
        val r = row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        r.addView(emojiTile(ingEmojiOf(s.name, s.category)))

        val info = col(ctx)
        val title = row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        title.addView(tv(ctx, s.name, 14.5f, Res.color(ctx, R.color.ink), bold = true).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        // At or below warnThreshold the item is tagged as running low, so stock 2 with threshold 2
        // shows the tag.
        if (s.stock <= s.warnThreshold) {
            title.addView(hGap(ctx, 6f))
            title.addView(tag(ctx, "快用完", TagTone.WARM))
        }
        info.addView(title)
        // d is the number of days until expiryDate, null when no date is set, negative once past.
        // For d = -3 the text reads 已过期 3 天 in the destructive colour and in bold, since bold
        // applies whenever d ≤ 0.
        val d = daysUntilExpiry(s.expiryDate)
        val expTxt = when {
            d == null -> "没填到期日"
            d < 0 -> "已过期 ${-d} 天"
            d == 0 -> "今天到期"
            else -> "$d 天后到期"
        }
        val expColor = when {
            d == null -> R.color.muted_foreground
            d < 0 -> R.color.destructive
            // Within two days of expiry the date turns the warm colour, without bold.
            d <= 2 -> R.color.warm_date
            else -> R.color.ink_soft
        }
        info.addView(tv(ctx, "${s.stock}${STOCK_DISPLAY_UNIT[s.unit] ?: s.unit} · $expTxt", 11.5f, Res.color(ctx, expColor),
            bold = d != null && d <= 0).apply { setPadding(0, Dp.dp(ctx, 3f), 0, 0) })
        // hit.extra counts the further meals beyond the one shown, so extra 2 reads 等 3 餐.
        store.mealPlanForIngredient(s.name)?.let { hit ->
            val more = if (hit.extra > 0) " 等 ${hit.extra + 1} 餐" else ""
            // A day index outside DAY_LABELS shows no label instead of throwing.
            info.addView(tv(ctx, "📅 ${DAY_LABELS.getOrElse(hit.day) { "" }} ${hit.slotLabel} ${hit.recipeName}$more", 11f,
                Res.color(ctx, R.color.leaf_deep)).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(0, Dp.dp(ctx, 3f), 0, 0)
            })
        }
        r.addView(info, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 10f) })
        // The stepper passes a signed delta; the store applies it and the page is rebuilt with the
        // new count.
        r.addView(stepper(ctx, s.stock) { delta ->
            store.stepStock(s.id, delta); act.rerender()
        })
        box.addView(r)
        return box
    }

    // —— 调料架：器皿图、余量水位、倒一点、补货提醒 ——
    private fun pantryRow(s: StockItem): View {
        // The fill is computed once here and used for the faded art, the label, the bar colour and
        // the pour toast.
        val fill = fillOf(s)
        val box = card(ctx, 16f, 12f)
        val r = row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            // Only this upper row is tappable, so the action buttons below it do not open the
            // editor.
            setOnClickListener { act.openStock(s.id) }
        }
        // 器皿立在一小块墙面上，底下一条木板
        val shelf = col(ctx).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            val p = Dp.dp(ctx, 6f); setPadding(p, p, p, Dp.dp(ctx, 4f))
            background = Kitchen.wallBg(ctx)
        }
        val art = Assets.bitmap(vesselArtOf(s.name))
        // Without vessel art, the item's emoji fills the same 40×48 dp box, so rows line up either
        // way.
        if (art != null) {
            shelf.addView(ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(art)
                // An empty vessel is drawn at 45% opacity.
                alpha = if (fill == "empty") 0.45f else 1f
            }, v(ctx, Dp.dp(ctx, 40f), Dp.dp(ctx, 48f)))
        } else {
            shelf.addView(tv(ctx, ingEmojiOf(s.name, s.category), 24f, Res.color(ctx, R.color.ink)).apply {
                gravity = Gravity.CENTER
            }, v(ctx, Dp.dp(ctx, 40f), Dp.dp(ctx, 48f)))
        }
        shelf.addView(Kitchen.plank(ctx), v(ctx, Dp.dp(ctx, 46f), Dp.dp(ctx, 6f)))
        r.addView(shelf)

        val info = col(ctx)
        val title = row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        title.addView(tv(ctx, s.name, 14.5f, Res.color(ctx, R.color.ink), bold = true).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }, v(ctx, 0, WRAP_CONTENT, 1f))
        title.addView(tv(ctx, FILL_LABEL[fill] ?: "", 11.5f, fillColorOf(ctx, fill), bold = true))
        info.addView(title)
        val bar = FillBarView(ctx).apply {
            // fillRatio turns the level into the bar length, which FillBarView clamps to 0..1.
            setRatio(fillRatio(fill))
            setBarColor(fillColorOf(ctx, fill))
            setTrackColor(Res.color(ctx, R.color.muted))
        }
        bar.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Dp.dp(ctx, 8f))
        push(info, bar, 8f)
        val rem = s.reminder
        val remTxt = when {
            rem == null -> "还没设补货提醒"
            // A non-empty snooze date takes precedence over the computed reminder text.
            !rem.snoozeUntil.isNullOrEmpty() -> "已推迟，${formatDateCN(rem.snoozeUntil)} 再提醒"
            else -> "约能用 ${rem.daysUntilOut} 天 · 提前 ${rem.leadDays} 天 · 提醒日 ${formatDateCN(dueDateOf(s) ?: "")}"
        }
        push(info, tv(ctx, remTxt, 11f, Res.color(ctx, if (rem == null) R.color.muted_foreground else R.color.leaf_deep)), 6f)
        r.addView(info, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 12f) })
        box.addView(r)

        val acts = row(ctx).apply { gravity = Gravity.END }
        acts.addView(button(ctx, "倒一点", BtnVariant.SOFT, BtnSize.SM) {
            store.pourOut(s.id); act.rerender()
            // Reads the item back after pourOut to label the new level; if the item no longer
            // exists, the level shows as empty. The empty-case toast tests the level from before
            // the pour.
            val newFill = store.data.stock.firstOrNull { it.id == s.id }?.let { fillOf(it) } ?: "empty"
            toastOnce(ctx, if (fill == "empty") "「${s.name}」已经用完了，记得补货"
                else "「${s.name}」${FILL_LABEL[newFill] ?: ""}")
        })
        acts.addView(hGap(ctx, 8f))
        acts.addView(button(ctx, "调余量", BtnVariant.GHOST, BtnSize.SM) { fillSheet(s) })
        acts.addView(hGap(ctx, 8f))
        acts.addView(button(ctx, "设提醒", BtnVariant.GHOST, BtnSize.SM) { reminderSheet(s) })
        push(box, acts, 10f)
        return box
    }

    /** 选余量：拖滑块松手或点档位，都直接记入库存 */
    private fun fillSheet(s: StockItem) {
        // dialog is filled in after sheet returns; pick and Cancel read it when tapped.
        var dialog: Dialog? = null
        val fill = fillOf(s)
        // Both a slider release and a chip tap go through pick, which closes the sheet before
        // saving and rebuilding.
        fun pick(lvl: String) {
            dialog?.dismiss()
            store.setFill(s.id, lvl); act.rerender()
            toastOnce(ctx, "「${s.name}」${FILL_LABEL[lvl] ?: ""}")
        }
        val box = col(ctx)
        box.addView(cardHead(ctx, "「${s.name}」还剩多少", "拖动滑块，或点下面的档位"))
        val slider = FillSliderView(ctx).apply {
            bind(fill)
            setTrackDp(18f); setShowTicks(true)
            setFilledColor(fillColorOf(ctx, fill)); setKnobRingColor(fillColorOf(ctx, fill))
            setTrackColor(Res.color(ctx, R.color.muted))
            // While dragging, only the colours follow the level under the finger; nothing is saved
            // until release.
            setOnDragging { lvl -> setFilledColor(fillColorOf(ctx, lvl)); setKnobRingColor(fillColorOf(ctx, lvl)) }
            setOnLevelChanged { lvl -> pick(lvl) }
        }
        slider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Dp.dp(ctx, 32f))
        push(box, slider, 14f)
        push(box, fillLevelChips(ctx, fill) { lv -> pick(lv) }, 10f)
        push(box, button(ctx, "取消", BtnVariant.GHOST, BtnSize.MD, full = true) { dialog?.dismiss() }, 16f)
        dialog = sheet(ctx, box)
    }

    /** 补货提醒：能用几天 + 提前几天，从购买日起算 */
    private fun reminderSheet(s: StockItem) {
        var dialog: Dialog? = null
        // An item without a reminder starts at 30 days with 3 days' lead.
        var days = s.reminder?.daysUntilOut ?: 30
        var lead = s.reminder?.leadDays ?: 3
        // The item's own value joins the list when it is not one of the presets, so it shows as picked.
        val dayOpts = (listOf(7, 14, 30, 60, 90) + days).distinct().sorted()
        val leadOpts = (listOf(0, 1, 2, 3, 5, 7) + lead).distinct().sorted()
        fun leadLabel(n: Int) = if (n == 0) "当天" else "提前${n}天"

        val box = col(ctx)
        box.addView(cardHead(ctx, "「${s.name}」补货提醒", "到点会在库存顶部提示你"))
        val host = col(ctx)
        fun render() {
            host.removeAllViews()
            push(host, tv(ctx, "预计还能用几天", 12f, Res.color(ctx, R.color.ink_soft), bold = true), 0f)
            // The chosen label is turned back into a number by stripping 天; a label that fails to
            // parse keeps the current value.
            push(host, choiceRow(ctx, dayOpts.map { "${it}天" }, "${days}天") { o ->
                days = o.removeSuffix("天").toIntOrNull() ?: days; render()
            }, 6f)
            push(host, tv(ctx, "提前几天提醒", 12f, Res.color(ctx, R.color.ink_soft), bold = true), 14f)
            // Lead labels are not numeric, so the choice is found by matching labels against
            // leadOpts.
            push(host, choiceRow(ctx, leadOpts.map { leadLabel(it) }, leadLabel(lead)) { o ->
                lead = leadOpts.firstOrNull { leadLabel(it) == o } ?: lead; render()
            }, 6f)
            // An empty purchase date is passed to reminderDueDate as null, the same way dueDateOf
            // and the save toast do.
            push(host, tv(ctx, "提醒日 ${formatDateCN(reminderDueDate(days, lead, s.purchaseDate.ifEmpty { null }))}", 11.5f, Res.color(ctx, R.color.leaf_deep)), 10f)
        }
        render()
        push(box, host, 14f)
        push(box, button(ctx, "保存提醒", BtnVariant.PRIMARY, BtnSize.LG, full = true) {
            dialog?.dismiss()
            // Nothing is stored until Save; cancelling discards the chosen days and lead.
            store.setReminder(s.id, days, lead); act.rerender()
            toastOnce(ctx, "${formatDateCN(reminderDueDate(days, lead, s.purchaseDate.ifEmpty { null }))}提醒补「${s.name}」")
        }, 18f)
        push(box, button(ctx, "取消", BtnVariant.GHOST, BtnSize.MD, full = true) { dialog?.dismiss() }, 8f)
        dialog = sheet(ctx, box)
    }

    private fun emojiTile(emoji: String): View {
        // A fixed 40 dp square, matching the width of the vessel box in pantry rows.
        val side = Dp.dp(ctx, 40f)
        return FrameLayout(ctx).apply {
            background = Bg.round(Res.color(ctx, R.color.wood_light), radiusDp = 14f, ctx = ctx)
            layoutParams = LinearLayout.LayoutParams(side, side)
            addView(tv(ctx, emoji, 22f, Res.color(ctx, R.color.ink)).apply { gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        }
    }

    /**
     * An item with no stored fill gets one derived from its piece count by piecesToFill.
     */
    private fun fillOf(s: StockItem): String = s.fill ?: piecesToFill(s.stock)

    /** 提醒日：推迟过就用推迟到的日子，否则与 isReminderDue 同一算法 */
    private fun dueDateOf(s: StockItem): String? {
        val r = s.reminder ?: return null
        // An empty snooze string is treated like no snooze, matching the check in pantryRow's
        // reminder text.
        return r.snoozeUntil?.takeIf { it.isNotEmpty() } ?: reminderDueDate(r.daysUntilOut, r.leadDays, s.purchaseDate.ifEmpty { null })
    }
}
