/*
 * Renders the shopping list page from store.data.shopping. Each user action is sent back into
 * Store, and then act.rerender() rebuilds the page from fresh data instead of patching views.
 * Lines are grouped into one card per entry of SHOP_ZONES, in that order. Tapping a line row
 * toggles its bought state and passes the change to syncBought so stock follows, while its ✕
 * removes it. Two sheets hang off the page. One is a manual-add form whose category follows the
 * typed name until the user picks one. The other shows a QR code of the unbought lines and also
 * saves it as a PNG. The scroll offset is handed to act.keepScroll under the key "shopping".
 */
package com.garvira.planner

import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 采购清单页：按超市区位分组的清单（勾选已买 → 进库存）、手动添加、清单二维码、买菜花费入口。
 */
class ShoppingPage(private val act: MainActivity) {
    private val ctx: Context = act
    private val store: Store get() = act.store

    fun build(): View {
        val sc = PageScaffold(ctx)
        // A null generatedAt means the list was never generated, and the subtitle then shows a
        // hint instead of a time formatted with the M月d日 HH:mm pattern.
        val at = store.data.shopping.generatedAt
        sc.header(
            "采购清单",
            if (at == null) "按本周计划算出还缺什么" else "生成于 " + SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(at)),
            action = button(ctx, "＋ 添加", BtnVariant.SOFT, BtnSize.SM) { addSheet() },
        )
        sc.mount()
        render(sc)
        act.keepScroll(sc, "shopping")
        return sc.root
    }

    private fun render(sc: PageScaffold) {
        val c = sc.content
        // Content is cleared first so render always starts from an empty container.
        c.removeAllViews()
        val lines = store.data.shopping.lines

        // An empty list shows only the generate button and the grocery entry, and the early return
        // skips the summary and zone cards.
        if (lines.isEmpty()) {
            push(c, emptyState(
                ctx, ART.SHOPPING, "清单还是空的",
                "按本周计划和家里库存算出还要买什么；也可以点右上「＋ 添加」手动记一样。",
                button(ctx, "生成本周采购清单", BtnVariant.PRIMARY, BtnSize.LG, full = true) { regenerate() }
            ), 18f)
            push(c, groceryEntry(), 18f)
            return
        }

        // —— 概览 + 操作 ——
        val bought = lines.count { it.bought }
        val head = card(ctx, 16f, 18f)
        // Counts cover the whole list, e.g. 5 lines with 2 checked gives "共 5 项 · 已买 2 项".
        push(head, cardHead(ctx, "共 ${lines.size} 项 · 已买 $bought 项", "勾一下＝买到了，会自动加进库存"), 0f)
        push(head, row(ctx).apply {
            // Width 0 with weight 1 on both buttons splits the row evenly between them.
            addView(button(ctx, "重新生成", BtnVariant.SOFT, BtnSize.SM) { regenerate() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(hGap(ctx, 8f))
            addView(button(ctx, "清除已买", BtnVariant.GHOST, BtnSize.SM) { clearBought() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }, 14f)
        push(head, button(ctx, "清单二维码", BtnVariant.OUTLINE, BtnSize.SM, full = true) { qrSheet() }, 8f)
        push(c, head, 4f)

        // —— 按区位分组 ——
        SHOP_ZONES.forEach { zone ->
            val inZone = lines.filter { shopZoneOf(it.category) == zone.key }
            if (inZone.isEmpty()) return@forEach
            val box = card(ctx, 16f, 16f)
            push(box, row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(tv(ctx, "${zone.emoji} ${zone.label}", 15.5f, Res.color(ctx, R.color.ink), true), v(ctx, 0, WRAP_CONTENT, 1f))
                // Per-zone progress, e.g. one of three lines bought shows 1/3.
                addView(tag(ctx, "${inZone.count { it.bought }}/${inZone.size}", TagTone.MUTED))
            }, 0f)
            push(box, tv(ctx, zone.hint, 11.5f, Res.color(ctx, R.color.ink_soft)), 4f)
            inZone.forEach { push(box, lineRow(it), 10f) }
            push(c, box, 14f)
        }

        push(c, groceryEntry(), 14f)
    }

    private fun groceryEntry(): View {
        // The month key uses yyyy-MM with Locale.US so its digits stay ASCII whatever the device
        // locale is.
        val month = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
        return menuItem(ctx, "买菜花费", "本月已记 ${money(Account.groceryMonthTotal(month))} · 记一笔买菜钱") { act.openGrocery() }
    }

    private fun lineRow(line: ShoppingLine): View = row(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
        // Right padding is only 4dp because the trailing ✕ view carries its own padding.
        val p = Dp.dp(ctx, 10f); setPadding(p, p, Dp.dp(ctx, 4f), p)
        background = Bg.round(Res.color(ctx, if (line.bought) R.color.mist else R.color.muted), 14f, ctx = ctx)
        isClickable = true
        // The whole row toggles the line. The ✕ view has its own click listener, so tapping it
        // removes the line instead.
        setOnClickListener { toggle(line) }
        // 勾选框
        addView(tv(ctx, if (line.bought) "✓" else "", 13f, Res.color(ctx, R.color.primary_foreground), true).apply {
            gravity = Gravity.CENTER
            background = Bg.circle(if (line.bought) Res.color(ctx, R.color.primary) else Res.color(ctx, R.color.card))
        }, v(ctx, Dp.dp(ctx, 24f), Dp.dp(ctx, 24f)))
        // One dimension is looked up per line and used for all three quantities, so required,
        // stocked and need are formatted alike.
        val dim = dimOf(store, line)
        addView(col(ctx).apply {
            addView(row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(tv(ctx, line.name, 14f, Res.color(ctx, if (line.bought) R.color.muted_foreground else R.color.ink), true).apply {
                    if (line.bought) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                })
                if (line.manual) { addView(hGap(ctx, 6f)); addView(tag(ctx, "手动", TagTone.WARM)) }
            })
            // Only generated lines show required and stocked amounts. Manual lines have just the
            // 手动 tag and the need.
            if (!line.manual) addView(tv(ctx,
                "本周需要 ${formatNeed(line.required, dim, line.unit)} / 家里有 ${formatNeed(line.stocked, dim, line.unit)}",
                11f, Res.color(ctx, R.color.ink_soft)).apply { setPadding(0, Dp.dp(ctx, 3f), 0, 0) })
        }, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 10f) })
        // The need amount. In the sample data, 4 tomatoes are required and 3 are stocked, giving
        // 1.
        addView(tv(ctx, formatNeed(line.needQty, dim, line.unit), 14f, Res.color(ctx, R.color.primary_deep), true))
        addView(tv(ctx, "✕", 14f, Res.color(ctx, R.color.muted_foreground)).apply {
            setPadding(Dp.dp(ctx, 12f), Dp.dp(ctx, 4f), Dp.dp(ctx, 8f), Dp.dp(ctx, 4f))
            isClickable = true
            setOnClickListener {
                // Remove, toast, then rerender, so the row disappears on the rebuilt page.
                store.removeShoppingLine(line.id); toastOnce(ctx, "已从清单移除「${line.name}」"); act.rerender()
            }
        })
    }

    private fun toggle(line: ShoppingLine) {
        // syncBought gets !line.bought as the new state, and the toast branches on line.bought.
        // Both therefore treat line as still holding the state from before this tap: a line that
        // was bought goes to syncBought(line, false) and gets the 扣回 message.
        store.toggleBought(line.id)
        store.syncBought(line, !line.bought)
        toastOnce(ctx, if (line.bought) "已取消「${line.name}」，库存里扣回" else "已买「${line.name}」，已加进库存")
        act.rerender()
    }

    private fun clearBought() {
        // Counted before clearing so the toast can report how many were removed. When none are
        // checked, the store is not touched.
        val n = store.data.shopping.lines.count { it.bought }
        if (n == 0) { toastOnce(ctx, "还没有勾选已买的"); return }
        store.clearBought()
        toastOnce(ctx, "已清除 $n 项已买")
        act.rerender()
    }

    private fun regenerate() {
        // 重新生成会清掉算出来那些项的勾选（手动添加的连同勾选保留）：有勾的先二次确认
        val bought = store.data.shopping.lines.count { it.bought }
        // Shared by both branches below. It toasts the 库存够了 message when the result is empty or
        // has no lines, and otherwise reports the line count.
        val go = {
            val (lineCount, isEmpty) = store.generateShopping()
            if (isEmpty || lineCount == 0) toastOnce(ctx, "家里库存够了，本次不用买 ✅") else toastOnce(ctx, "生成 $lineCount 项采购 🧺")
            act.rerender()
        }
        if (bought > 0) confirm(ctx, "重新生成采购清单", "清单里有 $bought 项已经勾过「已买」，重新生成会按计划重算，算出来的项目勾选会清掉，手动添加的项目连同勾选保留。确定吗？", "重新生成", "再想想") { go() } else go()
    }

    // —— 手动添加 ——
    private fun addSheet() {
        // Filled in by sheet() at the end of addSheet. The add button reads it through the
        // closure, which is only possible after the sheet is shown.
        var dialog: Dialog? = null
        var name = ""
        var amount = "1"
        var unit = "个"
        var picked: String? = null   // 没选分类时跟着名字猜
        // An explicit pick wins. Otherwise the category is guessed again from the trimmed name on
        // every call.
        fun category() = picked ?: guessCategory(name.trim())

        val box = col(ctx)
        box.addView(tv(ctx, "添加到采购清单", 17f, Res.color(ctx, R.color.ink), true))
        val unitHost = col(ctx)
        val catHost = col(ctx)
        // Rebuilt on every pick so the row is drawn again with the new unit as the current choice.
        fun renderUnits() {
            unitHost.removeAllViews()
            unitHost.addView(choiceRow(ctx, UNIT_OPTIONS, unit) { unit = it; renderUnits() })
        }
        fun renderCats() {
            catHost.removeAllViews()
            val cat = categoryOf(category())
            // The tapped label is mapped back to its key. Labels come from the same CATEGORIES
            // list, so first always finds a match.
            catHost.addView(choiceRow(ctx, CATEGORIES.map { it.label }, cat.label) { lb ->
                picked = CATEGORIES.first { it.label == lb }.key; renderCats()
            })
            push(catHost, tv(ctx, "放在「${shopZoneLabel(shopZoneOf(cat.key))}」一起买", 11f, Res.color(ctx, R.color.ink_soft)), 6f)
        }
        // Both hosts are filled before they are placed into their fields below.
        renderUnits(); renderCats()
        // Each keystroke re-renders the categories only while nothing has been picked, so the
        // guessed category and its zone hint follow the name.
        push(box, field(ctx, "名称", input(ctx, "比如「番茄」", name) { name = it; if (picked == null) renderCats() }), 14f)
        // The decimal keyboard is only a hint. The text is parsed and checked again when the
        // button is pressed.
        push(box, field(ctx, "数量", input(ctx, "数量", amount) { amount = it }.apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }), 12f)
        push(box, field(ctx, "单位", unitHost), 12f)
        push(box, field(ctx, "分类", catHost), 12f)
        push(box, button(ctx, "加入清单", BtnVariant.PRIMARY, BtnSize.LG, full = true) {
            val nm = name.trim()
            // For example "1.5" parses to 1.5, while "" or "abc" give null and "0" fails the > 0
            // check. All of these are rejected with a toast.
            val qty = amount.trim().toDoubleOrNull()
            when {
                nm.isEmpty() -> toastOnce(ctx, "先填名称")
                qty == null || qty <= 0 -> toastOnce(ctx, "数量要大于 0")
                else -> {
                    // Checked before adding, by exact name, so the toast can tell a new line from
                    // one that already existed.
                    val had = store.data.shopping.lines.any { it.name == nm }
                    store.addShoppingLine(nm, category(), qty, unit)
                    toastOnce(ctx, if (had) "「$nm」已在清单里，数量已加上" else "已加入「$nm」")
                    // dismiss runs on a click, which comes after sheet() has assigned dialog.
                    dialog?.dismiss(); act.rerender()
                }
            }
        }, 18f)
        dialog = sheet(ctx, box)
    }

    // —— 清单二维码 ——
    private fun qrSheet() {
        // Only unbought lines go into the code, one "name need" entry per text line.
        val todo = store.data.shopping.lines.filter { !it.bought }
        if (todo.isEmpty()) { toastOnce(ctx, "没有要买的了，不用导出"); return }
        val text = todo.joinToString("\n") { "${it.name} ${formatNeed(it.needQty, dimOf(store, it), it.unit)}" }
        val file = File(ctx.filesDir, "shopping-qr.png")
        // The bitmap and the PNG are both built from the same text. Any exception aborts before
        // the stats event and the dialog, and the toast falls back to 清单太长 when the exception has
        // no message.
        val bmp = try {
            val b = QrCode.bitmap(text)
            file.writeBytes(QrCode.png(text))
            b
        } catch (e: Exception) {
            toastOnce(ctx, "二维码生成失败：${e.message ?: "清单太长"}"); return
        }
        // Counted only after the code was generated and saved.
        Stats.event(Stats.Event.QR)
        var dialog: Dialog? = null
        val box = col(ctx).apply { gravity = Gravity.CENTER_HORIZONTAL }
        box.addView(tv(ctx, "清单二维码 · ${todo.size} 项", 17f, Res.color(ctx, R.color.ink), true))
        // A 240dp square. FIT_CENTER scales the bitmap to fit inside it.
        val side = Dp.dp(ctx, 240f)
        push(box, ImageView(ctx).apply {
            setImageBitmap(bmp); scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(side, side)
        }, 12f)
        push(box, tv(ctx, "用手机扫一扫就能看到要买的东西。图片已保存到：${file.absolutePath}", 11.5f, Res.color(ctx, R.color.ink_soft)).apply {
            setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f)
        }, 10f)
        push(box, button(ctx, "好的", BtnVariant.PRIMARY, BtnSize.MD, full = true) { dialog?.dismiss() }, 14f)
        dialog = sheet(ctx, box)
        toastOnce(ctx, "二维码已保存到 ${file.absolutePath}")
    }
}

/** 金额显示：¥12.50 */
