/*
 * Shows and edits the grocery spending records kept by Account. Every change goes through Account
 * and then act.rerender, which rebuilds the page. The amount being typed is kept in act state
 * under gr.amount so it survives that rebuild. Totals for this month, this year and all time come
 * from Account, followed by a per-year and per-month breakdown, then the records newest first.
 * When logged in, a newly added record is posted to the account service on a background thread and
 * marked synced on success.
 */
package com.garvira.planner

import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 买菜花费：记一笔金额、按时间倒序的记录（改金额 / 删除）、本月 / 今年 / 全部与按月合计。
 * 登录后新记录发到账号服务，成功即标记已同步。
 */
class GroceryPage(private val act: MainActivity) {
    private val ctx: Context = act

    private var draft: String
        get() = act.state("gr.amount")
        set(v) { act.setState("gr.amount", v) }

    fun build(): View {
        val sc = PageScaffold(ctx)
        sc.header("买菜花费", "每次买完菜记下花了多少，月底心里有数", onBack = { act.closeOverlay() })
        sc.mount()
        render(sc)
        act.keepScroll(sc, "grocery")
        return sc.root
    }

    private fun render(sc: PageScaffold) {
        val c = sc.content
        // Clears earlier views so a second render into the same scaffold does not stack duplicate
        // cards.
        c.removeAllViews()

        // —— 记一笔 ——
        val addCard = card(ctx, 16f, 18f)
        push(addCard, cardHead(ctx, "记账", if (Account.isLoggedIn()) "已登录：记录会同步到账号" else "未登录：只记在本机"), 0f)
        push(addCard, row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(amountInput(draft) { draft = it }, v(ctx, 0, WRAP_CONTENT, 1f))
            addView(hGap(ctx, 10f))
            addView(button(ctx, "记一笔", BtnVariant.PRIMARY, BtnSize.MD) { add() })
        }, 12f)
        push(c, addCard, 4f)

        // —— 合计 ——
        val now = Calendar.getInstance()
        val sum = card(ctx, 16f, 18f)
        push(sum, cardHead(ctx, "合计"), 0f)
        push(sum, row(ctx).apply {
            isBaselineAligned = false
            // The month key is formatted as a four-digit year, a dash and a two-digit month, the
            // same shape the prefix filter below expects from groceryMonths.
            addView(stat("本月", Account.groceryMonthTotal(SimpleDateFormat("yyyy-MM", Locale.US).format(now.time))), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(hGap(ctx, 8f))
            addView(stat("今年", Account.groceryYearTotal(now.get(Calendar.YEAR))), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(hGap(ctx, 8f))
            addView(stat("全部", Account.groceryTotal()), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }, 12f)
        val months = Account.groceryMonths()
        Account.groceryYears().forEach { y ->
            push(sum, row(ctx).apply {
                addView(tv(ctx, "${y}年", 13.5f, Res.color(ctx, R.color.ink), true), v(ctx, 0, WRAP_CONTENT, 1f))
                addView(tv(ctx, money(Account.groceryYearTotal(y)), 13.5f, Res.color(ctx, R.color.ink), true))
            }, 14f)
            // Months are matched to a year by their "year-" prefix, and substring(5) strips that
            // prefix, so month 07 prints as 7月.
            months.filter { it.startsWith("$y-") }.forEach { m ->
                push(sum, row(ctx).apply {
                    addView(tv(ctx, "${m.substring(5).toInt()}月", 12.5f, Res.color(ctx, R.color.ink_soft)), v(ctx, 0, WRAP_CONTENT, 1f))
                    addView(tv(ctx, money(Account.groceryMonthTotal(m)), 12.5f, Res.color(ctx, R.color.ink_soft)))
                }, 6f)
            }
        }
        push(c, sum, 14f)

        // —— 记录 ——
        val list = card(ctx, 16f, 18f)
        // Sorting by time, descending, puts the newest first whatever order Account stores the
        // records in.
        val recs = Account.groceryList().sortedByDescending { it.time }
        push(list, cardHead(ctx, "记录", "共 ${recs.size} 笔，新的在前"), 0f)
        if (recs.isEmpty()) push(list, tv(ctx, "还没有记录，买完菜在上面填个金额吧。", 12.5f, Res.color(ctx, R.color.ink_soft)), 12f)
        recs.forEach { push(list, recordRow(it), 10f) }
        push(c, list, 14f)
    }

    private fun stat(label: String, value: Double) = col(ctx).apply {
        gravity = Gravity.CENTER
        val p = Dp.dp(ctx, 8f); setPadding(p, p, p, p)
        background = Bg.round(Res.color(ctx, R.color.muted), 14f, ctx = ctx)
        addView(tv(ctx, money(value), 15f, Res.color(ctx, R.color.ink), true))
        addView(tv(ctx, label, 10.5f, Res.color(ctx, R.color.ink_soft)).apply { setPadding(0, Dp.dp(ctx, 3f), 0, 0) })
    }

    private fun recordRow(r: Account.GroceryRecord) = row(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
        val p = Dp.dp(ctx, 10f); setPadding(p, p, p, p)
        background = Bg.round(Res.color(ctx, R.color.muted), 14f, ctx = ctx)
        addView(col(ctx).apply {
            addView(tv(ctx, money(r.amount), 15f, Res.color(ctx, R.color.ink), true))
            addView(row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(tv(ctx, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(r.time)), 11f, Res.color(ctx, R.color.ink_soft)))
                addView(hGap(ctx, 6f))
                addView(tag(ctx, if (r.synced) "已同步" else "未同步", if (r.synced) TagTone.LEAF else TagTone.MUTED))
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Dp.dp(ctx, 3f) })
        }, v(ctx, 0, WRAP_CONTENT, 1f))
        addView(button(ctx, "改", BtnVariant.SOFT, BtnSize.SM) { editSheet(r) })
        addView(hGap(ctx, 6f))
        addView(button(ctx, "删", BtnVariant.GHOST, BtnSize.SM) {
            confirm(ctx, "删除这笔记录", "${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(r.time))} 的 ${money(r.amount)} 会被删掉，不能恢复。",
                "删除", "再想想", danger = true) {
                // Deletes by id only after the confirm; nothing is sent to the account service
                // here.
                Account.removeGrocery(r.id); toastOnce(ctx, "已删除"); act.rerender()
            }
        })
    }

    private fun amountInput(initial: String, onChange: (String) -> Unit) =
        input(ctx, "金额（元）", initial, onChange).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }

    /** 空的、不是数、不大于 0 都不收：提示后返回 null */
    private fun parseAmount(s: String): Double? {
        val a = s.trim().toDoubleOrNull()
        // Blank input, text such as abc, 0 and -3 are all rejected with a toast; 12.5 passes
        // through as 12.5.
        if (a == null || a <= 0) { toastOnce(ctx, "请输入大于 0 的金额"); return null }
        return a
    }

    private fun add() {
        val a = parseAmount(draft) ?: return
        // draft is cleared only after the record is stored. The new record is looked up by the
        // returned id, so sync sends the stored copy.
        val id = Account.addGrocerySpend(a)
        draft = ""
        toastOnce(ctx, "已记 ${money(a)}")
        if (Account.isLoggedIn()) sync(Account.groceryList().first { it.id == id })
        act.rerender()
    }

    /** 发到账号服务（后台线程），成功后标记已同步；失败保持未同步 */
    private fun sync(r: Account.GroceryRecord) {
        App.bg {
            val ok = try {
                val token = AuthApi.ensureAppToken()
                // Posts id, amount and the record's time as form fields with a bearer token;
                // ensureAppToken may log in again first.
                Net.postForm("${AuthApi.baseUrl}/grocery", AuthApi.bearer(token),
                    mapOf("id" to r.id.toString(), "amount" to r.amount.toString(), "time" to r.time.toString())).status in 200..299
            } catch (_: Exception) { false }
            // Back on the main thread, the page is rebuilt only when markGrocerySynced returns
            // true.
            App.onUi { if (ok && Account.markGrocerySynced(r.id)) act.rerender() }
        }
    }

    private fun editSheet(r: Account.GroceryRecord) {
        var dialog: Dialog? = null
        // The editor starts from the current amount and keeps edits in this local variable, not in
        // act state.
        var text = r.amount.toString()
        val box = col(ctx)
        box.addView(tv(ctx, "改金额", 17f, Res.color(ctx, R.color.ink), true))
        push(box, tv(ctx, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(r.time)), 12f, Res.color(ctx, R.color.ink_soft)), 4f)
        push(box, field(ctx, "金额", amountInput(text) { text = it }), 14f)
        push(box, button(ctx, "保存", BtnVariant.PRIMARY, BtnSize.LG, full = true) {
            val a = parseAmount(text) ?: return@button
            // Saves a copy that changes only the amount, keeping the record's id and time.
            Account.updateGrocery(r.copy(amount = a))
            dialog?.dismiss(); toastOnce(ctx, "已改成 ${money(a)}"); act.rerender()
        }, 16f)
        // dialog is set once the sheet exists; the Save handler runs later and reads it then.
        dialog = sheet(ctx, box)
    }
}

/** 金额显示：¥12.50 */
fun money(v: Double): String = "¥%.2f".format(v)
