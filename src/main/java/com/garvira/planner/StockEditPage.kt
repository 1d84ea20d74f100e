/*
 * Builds the overlay page for adding or editing one stock item, plus a bottom sheet that adds a
 * shelf item to stock in one step. Each draft field is read and written through the activity's
 * state under an "se." key, so the values live on the activity rather than on this object. build()
 * makes the scaffold and its header, then render() fills the content. Every picker writes a draft
 * field and then calls act.rerender(). Categories in the "pantry" zone get a fill-level slider and
 * a restock reminder, and all others get a piece stepper and a warning threshold. save() and the
 * sheet's add button both write to the store and close the overlay.
 */
package com.garvira.planner

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

/**
 * A null stockId, or an id that matches no stock item, makes the page an add page, because editing
 * then resolves to null.
 */
class StockEditPage(private val act: MainActivity, private val stockId: String?) {
    private val ctx: Context = act
    private val store: Store get() = act.store
    /**
     * Looked up once, when the page is built, by scanning store.data.stock for the first item with
     * a matching id.
     */
    private val editing: StockItem? = stockId?.let { sid -> store.data.stock.firstOrNull { it.id == sid } }

    // 草稿状态，存在 activity 的 state 里
    private var name: String
        get() = act.stateInit("se.name") { editing?.name ?: "" }
        set(v) { act.setState("se.name", v) }
    /**
     * The lambda passed to stateInit supplies the starting value when the key has no value yet:
     * the edited item's category, or "vegetable" for a new item.
     */
    private var category: String
        get() = act.stateInit("se.category") { editing?.category ?: "vegetable" }
        set(v) { act.setState("se.category", v) }
    /**
     * Kept as a string, so text that does not parse reads back as 1 instead of throwing.
     */
    private var stock: Int
        get() = act.stateInit("se.stock") { editing?.stock?.toString() ?: "1" }.toIntOrNull() ?: 1
        set(v) { act.setState("se.stock", v.toString()) }
    /**
     * The starting unit follows whatever category reads back at that moment, so a new item's
     * default unit depends on the draft category.
     */
    private var unit: String
        get() = act.stateInit("se.unit") { editing?.unit ?: defaultStockUnitOf(category) }
        set(v) { act.setState("se.unit", v) }
    /**
     * An edited item whose purchase date is empty is treated as having none and starts at today.
     */
    private var purchase: String
        get() = act.stateInit("se.purchase") { editing?.purchaseDate?.ifEmpty { null } ?: todayISO() }
        set(v) { act.setState("se.purchase", v) }
    /**
     * A new item starts with an expiry 7 days after today, through shiftISO.
     */
    private var expiry: String
        get() = act.stateInit("se.expiry") { editing?.expiryDate?.ifEmpty { null } ?: shiftISO(todayISO(), 7) }
        set(v) { act.setState("se.expiry", v) }
    private var warn: Int
        get() = act.stateInit("se.warn") { editing?.warnThreshold?.toString() ?: "1" }.toIntOrNull() ?: 1
        set(v) { act.setState("se.warn", v.toString()) }
    /**
     * An edited item with no stored fill gets one derived from its piece count by piecesToFill,
     * and a new item starts at "full".
     */
    private var fill: String
        get() = act.stateInit("se.fill") { editing?.let { it.fill ?: piecesToFill(it.stock) } ?: "full" }
        set(v) { act.setState("se.fill", v) }
    /**
     * Unparsable stored text falls back to 30 here, and to 3 in lead below, matching their
     * starting values.
     */
    private var daysOut: Int
        get() = act.stateInit("se.daysOut") { editing?.reminder?.daysUntilOut?.toString() ?: "30" }.toIntOrNull() ?: 30
        set(v) { act.setState("se.daysOut", v.toString()) }
    private var lead: Int
        get() = act.stateInit("se.lead") { editing?.reminder?.leadDays?.toString() ?: "3" }.toIntOrNull() ?: 3
        set(v) { act.setState("se.lead", v.toString()) }

    fun build(): View {
        val sc = PageScaffold(ctx)
        // The title says add-seasoning or add-ingredient depending on the current category's zone,
        // or edit-stock when an item is being edited. The header's save action goes through the
        // same save() as the bottom button.
        sc.header(title = if (editing == null) "添加" + if (zoneOf(category) == "pantry") "调料" else "食材" else "编辑库存",
            onBack = { act.closeOverlay() },
            action = button(ctx, "保存", variant = BtnVariant.PRIMARY, size = BtnSize.SM, onClick = { save() }))
        // mount() runs before render(), so render fills content that the scaffold has already set
        // up.
        sc.mount()
        render(sc)
        return sc.root
    }

    private fun render(sc: PageScaffold) {
        val c = sc.content
        // Clearing first lets render run again on the same scaffold without stacking a second copy
        // of every card.
        c.removeAllViews()
        val isPantry = zoneOf(category) == "pantry"

        // —— 基本信息（名字 + 分类图标）——
        val basic = card(ctx, 16f, 20f)
        push(basic, cardHead(ctx, "基本信息"), 0f)
        val typeLabel = if (isPantry) "调料名" else "食材名"
        push(basic, field(ctx, typeLabel, input(ctx, "比如「番茄」或「生抽」", name, onChange = { name = it })), 14f)

        push(basic, tv(ctx, "归类（点图标选分类 · 这一排可左右滑动）", 12f, Res.color(ctx, R.color.ink_soft), bold = true), 14f)
        push(basic, categoryShelf(), 6f)

        // 货架：当前分类的常见食材；点一下先选数量，确认后才真正加进库存
        val quick = PANTRY.filter { it.category == category }.map { it.name }.distinct()
        if (quick.isNotEmpty()) {
            push(basic, Kitchen.shelfLabel(ctx,
                if (isPantry) "调料货架 · 共 ${quick.size} 种" else "${categoryOf(category).label}货架 · 共 ${quick.size} 种",
                tv(ctx, "点一下设置数量后入库", 10.5f, Res.color(ctx, R.color.muted_foreground))), 16f)
            push(basic, quickPickShelf(quick, category), 6f)
        }
        push(c, basic, 6f)

        // —— 余量 ——
        val qtyCard = card(ctx, 16f, 20f)
        if (isPantry) {
            push(qtyCard, cardHead(ctx, "余量水位", "拖动滑块，或点下面的档位"), 0f)
            val hint = tv(ctx, "", 12f, Res.color(ctx, R.color.ink_soft))
            // The hint shows the fill label and the piece count derived from the level. A level
            // missing from FILL_LABEL shows an empty label.
            hint.text = "当前：${FILL_LABEL[fill] ?: ""} · ${fillToPieces(fill)}$unit"
            push(qtyCard, hint, 12f)
            val slider = FillSliderView(ctx).apply {
                bind(fill)
                setTrackDp(18f); setShowTicks(true)
                setFilledColor(fillColorOf(ctx, fill))
                setKnobRingColor(fillColorOf(ctx, fill))
                setTrackColor(Res.color(ctx, R.color.muted))
                // Dragging only repaints the hint and the colours. The draft fields stay unchanged
                // until the level is committed.
                setOnDragging { lvl ->
                    hint.text = "当前：${FILL_LABEL[lvl] ?: ""} · ${fillToPieces(lvl)}$unit"
                    setFilledColor(fillColorOf(ctx, lvl))
                    setKnobRingColor(fillColorOf(ctx, lvl))
                    Anim.flash(hint)
                }
                // A committed level sets both fill and stock, so the draft piece count always
                // tracks the slider.
                setOnLevelChanged { lvl ->
                    fill = lvl; stock = fillToPieces(lvl)
                    hint.text = "当前：${FILL_LABEL[lvl] ?: ""} · ${fillToPieces(lvl)}$unit"
                    setFilledColor(fillColorOf(ctx, lvl)); setKnobRingColor(fillColorOf(ctx, lvl))
                }
            }
            // The layout params are replaced after the push, giving the slider full width and a
            // fixed height of 32dp.
            push(qtyCard, slider, 8f); slider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Dp.dp(ctx, 32f))
            // Tapping a level chip commits it the same way the slider does, then rerenders.
            push(qtyCard, fillLevelChips(ctx, fill) { lv -> fill = lv; stock = fillToPieces(lv); act.rerender() }, 8f)
        } else {
            push(qtyCard, cardHead(ctx, "家里有多少", "每按一次 ±1 件"), 0f)
            val stockRow = row(ctx); stockRow.gravity = Gravity.CENTER_VERTICAL
            stockRow.addView(tv(ctx, "$stock$unit", 20f, Res.color(ctx, R.color.ink), bold = true),
                v(ctx, 0, WRAP_CONTENT, 1f))
            stockRow.addView(stepper(ctx, stock) { delta ->
                stock = (stock + delta).coerceAtLeast(0)
                act.rerender()
            })
            push(qtyCard, stockRow, 12f)
            push(qtyCard, tv(ctx, "提醒阈值：剩 ${warn}$unit 时开始关注", 11.5f, Res.color(ctx, R.color.ink_soft)), 10f)
            val warnOpts = listOf("1", "2", "3")
            push(qtyCard, choiceRow(ctx, warnOpts, warn.toString(), onPick = {
                warn = it.toIntOrNull() ?: 1; act.rerender()
            }), 8f)
        }
        // The unit field is shown for both zones, and its text is also used as the suffix in the
        // quantity hints.
        push(qtyCard, field(ctx, "单位", input(ctx, "个", unit, onChange = { unit = it })), 14f)
        push(c, qtyCard, 14f)

        // —— 日期 ——
        val dateCard = card(ctx, 16f, 20f)
        push(dateCard, cardHead(ctx, "日期"), 0f)
        push(dateCard, field(ctx, "购买日期", input(ctx, "2026-01-01", purchase, onChange = { purchase = it })), 14f)
        push(dateCard, field(ctx, "保质到期", input(ctx, "2026-01-08", expiry, onChange = { expiry = it })), 12f)
        push(dateCard, tv(ctx, "快速设置保质期", 12f, Res.color(ctx, R.color.ink_soft), bold = true), 12f)
        // Each label maps to a number of days counted from today, not from the purchase date. For
        // example, "1年" gives today plus 365 days. Any label not matched falls to 30 days.
        push(dateCard, choiceRow(ctx, listOf("3个月", "6个月", "1年", "7天", "30天"), "30天", onPick = { v ->
            val days = when (v) { "3个月" -> 90; "6个月" -> 180; "1年" -> 365; "7天" -> 7; else -> 30 }
            expiry = shiftISO(todayISO(), days); act.rerender()
            toastOnce(ctx, "保质期设为 $v（${formatDateCN(expiry)}）")
        }), 6f)
        push(c, dateCard, 14f)

        // —— 补货提醒（仅常温）——
        if (isPantry) {
            val reminderCard = card(ctx, 16f, 20f)
            push(reminderCard, cardHead(ctx, "补货提醒", "到点会在库存顶部提示你"), 0f)
            push(reminderCard, tv(ctx, "预计还能用几天", 12f, Res.color(ctx, R.color.ink_soft), bold = true), 14f)
            push(reminderCard, choiceRow(ctx, listOf("7", "14", "30", "60", "90"), daysOut.toString(), onPick = {
                daysOut = it.toIntOrNull() ?: 30; act.rerender()
            }), 6f)
            val leadOpts = listOf(0, 1, 2, 3, 5, 7)
            push(reminderCard, tv(ctx, "提前几天提醒", 12f, Res.color(ctx, R.color.ink_soft), bold = true), 14f)
            push(reminderCard, choiceRow(ctx, leadOpts.map { if (it == 0) "当天" else "提前${it}天" },
                if (lead == 0) "当天" else "提前${lead}天", onPick = {
                    lead = if (it == "当天") 0 else it.filter { ch -> ch.isDigit() }.toIntOrNull() ?: 3
                    act.rerender()
                }), 6f)
            // The preview date comes from daysOut and lead, counted from the purchase date. An
            // empty purchase date is passed as null.
            push(reminderCard, tv(ctx, "提醒日 ${formatDateCN(reminderDueDate(daysOut, lead, purchase.ifEmpty { null }))}", 11.5f, Res.color(ctx, R.color.leaf_deep)), 10f)
            push(c, reminderCard, 14f)
        }

        // —— 保存 / 删除 ——
        push(c, button(ctx, if (editing == null) "添加到库存" else "保存修改",
            variant = BtnVariant.PRIMARY, size = BtnSize.LG, full = true, onClick = { save() }), 18f)
        // The remove button exists only when editing. The item is deleted only after the confirm
        // dialog's OK, which also closes the overlay.
        if (editing != null) {
            push(c, button(ctx, "从库存移除", variant = BtnVariant.GHOST, size = BtnSize.MD, full = true,
                onClick = {
                    confirm(ctx, "移除「${editing.name}」", "移除后不再出现在库存列表。",
                        okText = "移除", cancelText = "再想想", danger = true, onOk = {
                            store.deleteStock(editing.id); act.closeOverlay(); act.rerender(); toastOnce(ctx, "已移除")
                        })
                }), 10f)
        }
    }

    // —— 横向分类货架：图标 + 名字一排，可左右滑；超过两个时加左右箭头 ——
    private fun categoryShelf(): View {
        val isPantry = zoneOf(category) == "pantry"
        // A pantry category shows only the "seasoning" entry. Any other category shows every
        // category except "seasoning".
        val cats = CATEGORIES.filter { if (isPantry) it.key == "seasoning" else it.key != "seasoning" }
        val wrap = col(ctx).apply {
            val pad = Dp.dp(ctx, 10f); setPadding(pad, pad, pad, pad); background = Kitchen.wallBg(ctx)
        }
        val scroller = android.widget.HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
        }
        val shelf = row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        // Each arrow tap scrolls the row by 132dp: left for negative values, right for positive
        // ones.
        val scrollBy = Dp.dp(ctx, 132f)
        fun arrow(text: String, delta: Int) = tv(ctx, text, 16f, Res.color(ctx, R.color.leaf_deep), bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(Dp.dp(ctx, 10f), Dp.dp(ctx, 2f), Dp.dp(ctx, 10f), Dp.dp(ctx, 2f))
            background = Bg.round(Res.color(ctx, R.color.card), 999f, Res.color(ctx, R.color.leaf), ctx = ctx)
            isClickable = true
            // The listener holds on to the scroller built above, so the arrows drive this row
            // only.
            setOnClickListener { scroller.smoothScrollBy(delta, 0) }
            Anim.press(this, 0.92f)
        }
        cats.forEach { cat ->
            val on = cat.key == category
            val cell = categoryCard(cat, on) {
                val was = zoneOf(category)
                category = cat.key
                // Switching to a category in a different zone resets the unit to that category's
                // default and the count to 1. Staying in the same zone keeps both.
                if (zoneOf(category) != was) { unit = defaultStockUnitOf(category); stock = 1 }
                act.rerender()
            }
            // This replaces the weighted, zero-width params that categoryCard sets, giving each
            // cell a fixed 88dp width inside the horizontal scroller.
            cell.layoutParams = LinearLayout.LayoutParams(Dp.dp(ctx, 88f), WRAP_CONTENT)
                .apply { rightMargin = Dp.dp(ctx, 8f) }
            shelf.addView(cell)
        }
        scroller.addView(shelf)
        wrap.addView(scroller)
        // The arrows and the hint row are added only when there are more than two categories.
        if (cats.size > 2) {
            val arrowRow = row(ctx).apply { gravity = Gravity.CENTER; setPadding(0, Dp.dp(ctx, 8f), 0, 0) }
            arrowRow.addView(arrow("‹", -scrollBy))
            arrowRow.addView(tv(ctx, "左右滑动查看更多分类（共 ${cats.size} 类）", 11f, Res.color(ctx, R.color.shelf_text), bold = true).apply {
                gravity = Gravity.CENTER; setPadding(Dp.dp(ctx, 10f), 0, Dp.dp(ctx, 10f), 0)
            })
            arrowRow.addView(arrow("›", scrollBy))
            wrap.addView(arrowRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        return wrap
    }

    /**
     * The cell marked "on" gets a primary-coloured outline, a mist fill and a bold label. Its
     * weighted layout params are overridden by the caller.
     */
    private fun categoryCard(cat: Category, on: Boolean, onClick: () -> Unit): LinearLayout =
        col(ctx).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            val pad = Dp.dp(ctx, 9f); setPadding(pad, pad, pad, pad)
            background = Bg.round(Res.color(ctx, if (on) R.color.mist else R.color.card), 16f,
                if (on) Res.color(ctx, R.color.primary) else null, 1.5f, ctx)
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            isClickable = true; setOnClickListener { onClick() }
            Anim.press(this, 0.96f)
            val side = Dp.dp(ctx, 40f)
            val icon = android.widget.FrameLayout(ctx).apply {
                background = Bg.round(Res.color(ctx, R.color.wood_light), radiusDp = 14f, ctx = ctx)
                layoutParams = LinearLayout.LayoutParams(side, side)
                addView(tv(ctx, cat.emoji, 22f, Res.color(ctx, R.color.ink)).apply {
                    gravity = Gravity.CENTER
                }, android.widget.FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER })
            }
            addView(icon)
            addView(tv(ctx, cat.label, 12f, Res.color(ctx, R.color.ink), bold = on).apply {
                gravity = Gravity.CENTER; setPadding(0, Dp.dp(ctx, 5f), 0, 0)
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

    // —— 货架：点一下先选数量，确认后才加进库存 ——
    private fun quickPickShelf(pool: List<String>, catKey: String): View {
        val wrap = col(ctx).apply {
            val pad = Dp.dp(ctx, 10f); setPadding(pad, pad, pad, pad)
            background = Kitchen.wallBg(ctx)
        }
        // Names are laid out four to a row. For example, 10 names give rows of 4, 4 and 2.
        pool.chunked(4).forEach { lineItems ->
            val shelf = row(ctx)
            lineItems.forEach { item ->
                shelf.addView(quickChip(item, catKey) { quickAddSheet(item, catKey) })
                // The names are de-duplicated before they arrive here, so comparing by value finds
                // only the true last item, and no gap trails the row.
                if (item != lineItems.last()) shelf.addView(hGap(ctx, 8f))
            }
            // A row with fewer than four chips gets a weightSpacer appended after its chips.
            if (lineItems.size < 4) shelf.addView(weightSpacer(ctx))
            wrap.addView(shelf, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Dp.dp(ctx, 10f) })
            // The 5dp negative top margin pulls each plank up so it overlaps the bottom of its
            // chip row.
            wrap.addView(Kitchen.plank(ctx), LinearLayout.LayoutParams(MATCH_PARENT, Dp.dp(ctx, 9f))
                .apply { topMargin = -Dp.dp(ctx, 5f) })
        }
        return wrap
    }

    /**
     * Weight 1 with zero width makes the chips in a row share its width. Long names are cut to one
     * line with an ellipsis.
     */
    private fun quickChip(name: String, catKey: String, onClick: () -> Unit): LinearLayout =
        col(ctx).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            val pad = Dp.dp(ctx, 7f); setPadding(pad, pad, pad, pad)
            background = Bg.round(Res.color(ctx, R.color.card), radiusDp = 14f, ctx = ctx)
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            isClickable = true; setOnClickListener { onClick() }
            Anim.press(this, 0.96f)
            addView(tv(ctx, ingEmojiOf(name, catKey), 22f, Res.color(ctx, R.color.ink)).apply {
                gravity = Gravity.CENTER
            })
            addView(tv(ctx, name, 11f, Res.color(ctx, R.color.ink), bold = true).apply {
                gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                setPadding(0, Dp.dp(ctx, 4f), 0, 0)
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

    /**
     * These are the units offered in the quick-add sheet for each category key. An unknown key
     * gets the general list.
     */
    private fun unitOptions(catKey: String): List<String> = when (catKey) {
        "meat" -> listOf("斤", "盒", "块", "条", "只", "个")
        "seafood" -> listOf("斤", "盒", "块", "条", "只", "个")
        "vegetable" -> listOf("个", "把", "颗", "根", "斤", "盒", "袋")
        "eggmilk" -> listOf("个", "袋", "盒", "瓶")
        "grain" -> listOf("袋", "把", "盒", "斤", "个", "瓶")
        "seasoning" -> listOf("瓶", "袋", "罐", "盒")
        else -> listOf("个", "斤", "袋", "盒")
    }

    // 一行式数量：标签居左，数量与单位合并成一个数，与 ± 同色突出
    private fun counterRow(label: String, initial: Int, min: Int, max: Int, suffix: String, onChange: (Int) -> Unit): LinearLayout {
        // The count lives in this local variable, which the clicks change. onChange runs after
        // every tap, even when clamping leaves the value unchanged. For example, with a maximum of
        // 99, a plus tap at 99 still reports 99.
        var value = initial
        val num = tv(ctx, "", 14f, Res.color(ctx, R.color.ink), bold = true).apply { gravity = Gravity.CENTER }
        fun refresh() { num.text = "$value$suffix" }
        fun bump(d: Int) { value = (value + d).coerceIn(min, max); refresh(); onChange(value) }
        refresh()
        return row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, label, 13f, Res.color(ctx, R.color.ink), bold = true), v(ctx, 0, WRAP_CONTENT, 1f))
            addView(tv(ctx, "−", 18f, Res.color(ctx, R.color.ink), bold = true).apply {
                gravity = Gravity.CENTER; isClickable = true; setOnClickListener { bump(-1) }
            }, v(ctx, Dp.dp(ctx, 34f), Dp.dp(ctx, 30f)))
            addView(num, v(ctx, Dp.dp(ctx, 54f), WRAP_CONTENT))
            addView(tv(ctx, "＋", 18f, Res.color(ctx, R.color.ink), bold = true).apply {
                gravity = Gravity.CENTER; isClickable = true; setOnClickListener { bump(1) }
            }, v(ctx, Dp.dp(ctx, 34f), Dp.dp(ctx, 30f)))
        }
    }

    /**
     * The sheet keeps its own local values and never touches the page's draft fields. dialog is
     * declared first so the buttons can refer to it before sheet() assigns it.
     */
    private fun quickAddSheet(itemName: String, catKey: String) {
        var dialog: Dialog? = null
        val pantry = zoneOf(catKey) == "pantry"
        val units = unitOptions(catKey)
        val defaultUnit = defaultStockUnitOf(catKey)
        // The category's default unit is used only if it appears in the offered list. Otherwise
        // the first unit in the list is used.
        var pickUnit = if (defaultUnit in units) defaultUnit else units.first()
        var qty = 1
        // The starting shelf life depends on the category, for example 2 days for meat or seafood
        // and 300 for seasoning.
        var days = when (catKey) { "meat", "seafood" -> 2; "vegetable" -> 5; "eggmilk" -> 7; "grain" -> 180; "seasoning" -> 300; else -> 7 }
        var warn = 1

        val box = col(ctx)

        // 头部：Emoji + 标题
        val head = row(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(tv(ctx, ingEmojiOf(itemName, catKey), 26f, Res.color(ctx, R.color.ink)))
        head.addView(col(ctx).apply {
            addView(tv(ctx, itemName, 17f, Res.color(ctx, R.color.ink), bold = true))
            addView(tv(ctx, categoryOf(catKey).label, 11.5f, Res.color(ctx, R.color.ink_soft)).apply {
                setPadding(0, Dp.dp(ctx, 3f), 0, 0)
            })
        }, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 10f) })
        box.addView(head)

        // 容器：数量 / 保质期 / 提醒
        val qtyHost = col(ctx)
        // 切单位后重渲染数量步进（数字后缀会变）
        fun renderQty() {
            qtyHost.removeAllViews()
            // The counter starts from the current qty, so rebuilding it after a unit change keeps
            // the count and only updates the suffix.
            qtyHost.addView(counterRow("数量", qty, 1, 99, " $pickUnit") { qty = it })
        }
        renderQty()
        push(box, qtyHost, 16f)
        push(box, tv(ctx, "单位", 13f, Res.color(ctx, R.color.ink), bold = true), 12f)
        val unitHost = col(ctx)
        fun renderUnits() {
            unitHost.removeAllViews()
            // Picking a unit rebuilds the unit row to move the highlight, then rebuilds the
            // quantity row to show the new suffix.
            unitHost.addView(choiceRow(ctx, units, pickUnit, onPick = { u -> pickUnit = u; renderUnits(); renderQty() }))
        }
        renderUnits()
        push(box, unitHost, 8f)
        // The hint is recomputed from days on every change of the shelf-life counter.
        fun expiryHint() = "按今天买入算，约 ${shiftISO(todayISO(), days)} 到期；之后可在库存里改。"
        val hint = tv(ctx, expiryHint(), 11.5f, Res.color(ctx, R.color.muted_foreground))
        push(box, counterRow("保质期", days, 1, 720, " 天") { days = it; hint.text = expiryHint() }, 14f)

        push(box, counterRow("低于此数提醒补货", warn, 1, 20, " $pickUnit") { warn = it }, 12f)
        push(box, hint.apply {
            setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f)
        }, 12f)

        // The item is dated today, expires days later, and gets its fill from the piece count. A
        // pantry item also gets a reminder of max(7, days / 6) days. For example, 300 days gives
        // 50, and 30 days gives 5, which is raised to 7.
        push(box, button(ctx, "加入库存", variant = BtnVariant.PRIMARY, size = BtnSize.LG, full = true, onClick = {
            val item = StockItem(
                id = uid("st"), name = itemName, category = catKey, stock = qty, unit = pickUnit,
                purchaseDate = todayISO(), expiryDate = shiftISO(todayISO(), days), warnThreshold = warn,
                updatedAt = System.currentTimeMillis(), fill = piecesToFill(qty),
                reminder = if (pantry) RestockReminder(daysUntilOut = maxOf(7, days / 6), leadDays = 3, snoozeCount = 0) else null)
            store.addStock(item)
            dialog?.dismiss(); act.closeOverlay(); act.rerender()
            toastOnce(ctx, "已加入库存：$itemName $qty$pickUnit")
        }), 18f)
        push(box, button(ctx, "取消", variant = BtnVariant.GHOST, size = BtnSize.MD, full = true, onClick = {
            dialog?.dismiss()
        }), 8f)
        // The sheet's return value is what the add and cancel buttons later dismiss.
        dialog = sheet(ctx, box)
    }

    private fun save() {
        // A blank name stops the save with a toast, and nothing is written.
        if (name.isBlank()) { toastOnce(ctx, "先填名字"); return }
        val isPantry = zoneOf(category) == "pantry"
        // Reuses the edited item's id so the store updates it in place, and takes a fresh id only
        // when adding. Pantry items take stock from the fill level and other items take fill from
        // the piece count, so the two fields always agree. updatedAt is reset to now on every save,
        // edits included. Pantry items get a reminder rebuilt from the draft that keeps the old
        // snooze state; other items keep whatever reminder they had.
        val item = StockItem(
            id = editing?.id ?: uid("st"),
            name = name.trim(),
            category = category,
            stock = if (isPantry) fillToPieces(fill) else stock,
            unit = unit,
            purchaseDate = purchase,
            expiryDate = expiry,
            warnThreshold = warn,
            updatedAt = System.currentTimeMillis(),
            fill = if (isPantry) fill else piecesToFill(if (isPantry) fillToPieces(fill) else stock),
            reminder = if (isPantry)
                RestockReminder(daysUntilOut = daysOut, leadDays = lead, snoozeCount = editing?.reminder?.snoozeCount ?: 0, snoozeUntil = editing?.reminder?.snoozeUntil)
            else editing?.reminder,
            restockedAt = editing?.restockedAt)
        // Whether editing is null decides between adding and updating, matching the choice of id
        // above.
        if (editing == null) store.addStock(item) else store.updateStock(item)
        act.closeOverlay(); act.rerender()
        toastOnce(ctx, if (editing == null) "已添加「${item.name}」" else "已保存")
    }
}
