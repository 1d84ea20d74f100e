/*
 * Builds the reminders page as a scrollable list of views and rebuilds it whenever reminder state
 * changes. build() creates the scaffold and calls render(), which draws a card of restock controls
 * followed by the time reminders sorted by time of day, or an empty state when there are none.
 * Every toggle, edit or delete writes to Prefs first, then schedules or cancels through Notify,
 * then calls act.rerender() to redraw from the stored values. editSheet() keeps its draft values
 * in local variables shared by its click handlers and turns them into a MealReminder only when the
 * user saves.
 */
package com.garvira.planner

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * 提醒页:
 *   顶部一张卡 = 「两类提醒」:补货提醒(开关 + 提醒时间,经 [Notify] 发系统通知)、
 *   去库存页设逐项提醒的入口、新建时间提醒的入口。
 *   其后「时间提醒」列表(按时刻排序,没有时显示空状态插画)。
 *   右上「＋ 新建」和列表底部按钮都开编辑 sheet。
 */
class ReminderPage(private val act: MainActivity) {

    /**
     * Computed on each access rather than stored, so it always returns the current activity.
     */
    private val ctx: Context get() = act
    private val store: Store get() = act.store

    fun build(): View {
        val sc = PageScaffold(ctx)
        sc.header(
            "提醒",
            "到点弹通知：做饭、补货、别忘事",
            action = button(ctx, "＋ 新建", BtnVariant.SOFT, BtnSize.SM) { editSheet(null) },
        )
        // The scaffold is mounted before render fills sc.content.
        sc.mount()
        render(sc)
        return sc.root
    }

    /**
     * Clears the content first, so calling this again after a state change replaces the views
     * instead of adding a second copy.
     */
    private fun render(sc: PageScaffold) {
        val content = sc.content
        content.removeAllViews()

        // ── 顶部:两类系统通知提醒(补货 / 逐项) ──
        content.push(card(ctx, 16f, 20f).apply {
            push(cardHead(ctx, "两类提醒", "系统通知，不用一直盯着 App"), 0f)
            // This is a snapshot taken at render time; the click handlers below read it, and they
            // stay correct only because each one ends with act.rerender(), which rebuilds them
            // from fresh values.
            val restock = Prefs.restockReminder(ctx)
            push(row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(col(ctx).apply {
                    addView(tv(ctx, "补货提醒", 14f, Res.color(ctx, R.color.ink), bold = true))
                    addView(tv(
                        ctx,
                        if (restock.enabled) "每天 ${restock.timeText} 检查一次库存" else "还没开启",
                        11.5f,
                        if (restock.enabled) Res.color(ctx, R.color.leaf_deep)
                        else Res.color(ctx, R.color.muted_foreground),
                    ).apply { setPadding(0, Dp.dp(ctx, 3f), 0, 0) })
                }, v(ctx, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // 开关:点一下切换补货提醒。
                addView(tv(
                    ctx,
                    if (restock.enabled) "已开启" else "已关闭",
                    11.5f,
                    if (restock.enabled) Res.color(ctx, R.color.leaf_deep)
                    else Res.color(ctx, R.color.muted_foreground),
                    bold = true,
                ).apply {
                    setPadding(Dp.dp(ctx, 10f), Dp.dp(ctx, 6f), Dp.dp(ctx, 10f), Dp.dp(ctx, 6f))
                    background = Bg.round(
                        if (restock.enabled) Res.color(ctx, R.color.secondary)
                        else Res.color(ctx, R.color.muted),
                        999f,
                        ctx = ctx,
                    )
                    isClickable = true
                    // Flips only the enabled flag and keeps the stored hour and minute. Prefs is
                    // written before scheduleRestock, which is passed only the context.
                    setOnClickListener {
                        // 开启时申请通知权限。
                        if (!restock.enabled) ensureNotifyPermission()
                        // 写状态 + 重排补货提醒。
                        Prefs.setRestockReminder(ctx, !restock.enabled, restock.hour, restock.minute)
                        Notify.scheduleRestock(ctx)
                        act.rerender()
                    }
                })
            }, 12f)
            // The time row and the explanation are shown only while restock reminders are on.
            if (restock.enabled) {
                push(tv(ctx, "提醒时间  ${restock.timeText}  ›", 13.5f, Res.color(ctx, R.color.ink), bold = true).apply {
                    setPadding(Dp.dp(ctx, 13f), Dp.dp(ctx, 13f), Dp.dp(ctx, 13f), Dp.dp(ctx, 13f))
                    background = Bg.round(
                        Res.color(ctx, R.color.mist),
                        14f,
                        ctx = ctx,
                    )
                    gravity = Gravity.CENTER
                    isClickable = true
                    setOnClickListener {
                        // The final true puts the picker in 24-hour mode. Choosing a time also
                        // sets enabled to true.
                        TimePickerDialog(ctx, { _, h, m ->
                            Prefs.setRestockReminder(ctx, true, h, m)
                            Notify.scheduleRestock(ctx)
                            act.rerender()
                            toastOnce(ctx, "补货提醒时间已设为 %02d:%02d".format(h, m))
                        }, restock.hour, restock.minute, true).show()
                    }
                }, 10f)
                // 口径说明:定时检查库存,不足才弹。
                push(tv(
                    ctx,
                    "到点会算一遍库存：真有东西快用完才提醒，什么都不缺就不打扰。",
                    11f,
                    Res.color(ctx, R.color.muted_foreground),
                ).apply { setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f) }, 6f)
            }
            push(menuItem(
                ctx,
                "去库存页看逐项提醒",
                "调料快用完时提醒——在库存页每条调料上设置",
            ) { act.goTab("inventory") }, 12f)
            push(menuItem(
                ctx,
                "时间提醒",
                "下面自己加：几点弹通知、周几重复，都你说了算",
            ) { editSheet(null) }, 9f)
        }, 6f)

        // The sort key is minutes since midnight, so 07:30 gives 450 and sorts before 18:00, which
        // gives 1080. sortedBy is stable, so two reminders at the same time keep their stored
        // order.
        val reminders = Prefs.reminders(ctx).sortedBy { it.hour * 60 + it.minute }
        if (reminders.isEmpty()) {
            content.push(emptyState(
                ctx,
                ART.PLAN,
                "还没有时间提醒",
                "比如「每天 11:00 想想午饭吃什么」，加一条试试。",
                button(ctx, "＋ 新建提醒", BtnVariant.PRIMARY, BtnSize.MD) { editSheet(null) },
            ), 22f)
            // Returning early also skips the bottom button and the staggered entry animation.
            return
        }

        reminders.forEach { r ->
            content.push(card(ctx, 14f, 18f).apply {
                push(row(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(tv(ctx, r.timeText, 22f, if (r.enabled) Res.color(ctx, R.color.ink) else Res.color(ctx, R.color.muted_foreground), true))
                    addView(tv(ctx, r.title, 13.5f, if (r.enabled) Res.color(ctx, R.color.ink) else Res.color(ctx, R.color.muted_foreground)).apply {
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    }, v(ctx, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        leftMargin = Dp.dp(ctx, 12f)
                    })
                    addView(tv(
                        ctx,
                        if (r.enabled) "已开启" else "已关闭",
                        11.5f,
                        if (r.enabled) Res.color(ctx, R.color.leaf_deep) else Res.color(ctx, R.color.muted_foreground),
                        true,
                    ).apply {
                        setPadding(Dp.dp(ctx, 10f), Dp.dp(ctx, 6f), Dp.dp(ctx, 10f), Dp.dp(ctx, 6f))
                        background = Bg.round(
                            if (r.enabled) Res.color(ctx, R.color.secondary) else Res.color(ctx, R.color.muted),
                            999f,
                            ctx = ctx,
                        )
                        isClickable = true
                        // r is the render-time snapshot, so the new state is !r.enabled.
                        setOnClickListener {
                            // 开启时顺手申请 POST_NOTIFICATIONS(Android 13+),不给就弹不出通知。
                            if (!r.enabled) ensureNotifyPermission()
                            Prefs.setEnabled(ctx, r.id, !r.enabled)
                            // 按新状态重排通知。
                            Notify.schedule(ctx, r.copy(enabled = !r.enabled))
                            act.rerender()
                        }
                    })
                }, 0f)
                push(tv(ctx, r.repeatText, 12f, Res.color(ctx, R.color.ink_soft)), 6f)
                // 操作行：编辑 / 删除。
                push(row(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(tv(ctx, "编辑", 12f, Res.color(ctx, R.color.primary_deep), true).apply {
                        isClickable = true
                        setOnClickListener { editSheet(r) }
                    })
                    addView(hGap(ctx, 14f))
                    addView(tv(ctx, "删除", 12f, Res.color(ctx, R.color.destructive), true).apply {
                        isClickable = true
                        setOnClickListener {
                            // The true argument is passed to confirm along with the delete and
                            // keep labels. The lambda runs only after the user confirms.
                            confirm(
                                ctx, "删除这条提醒",
                                "「${r.title}」${r.timeText} 将不再提醒。",
                                "删除", "留着", true,
                            ) {
                                // Cancels by id while the reminder still exists, then deletes it.
                                Notify.cancel(ctx, r.id)
                                Prefs.deleteReminder(ctx, r.id)
                                act.rerender()
                            }
                        }
                    })
                }, 8f)
            }, 12f)
        }

        // Shown only when at least one reminder exists.
        content.push(button(ctx, "＋ 新建提醒", BtnVariant.PRIMARY, BtnSize.LG, true) { editSheet(null) }, 16f)

        // Animates every child of the content, including the top card, with a 30 ms step.
        Anim.staggerEnter((0 until content.childCount).map { content.getChildAt(it) }, 30L, 10)
    }

    /**
     * 编辑 sheet:
     *   标题 + 提醒内容输入 + 时间(点开 TimePickerDialog)+ 重复(每天 / 工作日 / 仅一次 快选 + 周几芯片)+ 保存。
     *   保存走 [Prefs.saveReminder],再由 [Notify.schedule] 排通知。
     */
    private fun editSheet(r: MealReminder?) {
        // A new reminder starts with an empty title, 18:00 and days 0–4. These variables are the
        // sheet's draft state, and the closures below change them.
        var title = r?.title.orEmpty()
        var hour = r?.hour ?: 18
        var minute = r?.minute ?: 0
        // For an existing reminder with empty repeatDays, days starts empty and onceMode is true.
        val days = (r?.repeatDays ?: listOf(0, 1, 2, 3, 4)).toMutableList()
        var onceMode = r != null && r.repeatDays.isEmpty()
        // Assigned at the end from sheet(). The save handler reads it only when clicked, after
        // sheet() has returned.
        var dialog: Dialog? = null

        val frame = col(ctx)
        frame.addView(tv(ctx, if (r == null) "新建提醒" else "编辑提醒", 17f, Res.color(ctx, R.color.ink), bold = true))

        // 提醒内容
        frame.push(tv(ctx, "提醒内容", 12f, Res.color(ctx, R.color.ink_soft), bold = true), 16f)
        frame.push(input(ctx, "比如：想想午饭吃什么 / 看看蚝油还剩多少", title) { title = it }, 6f)

        // 时间
        frame.push(tv(ctx, "提醒时间", 12f, Res.color(ctx, R.color.ink_soft), bold = true), 14f)
        // A local helper that builds the large tappable time label.
        fun timeBox(valueText: String) = tv(ctx, valueText, 30f, Res.color(ctx, R.color.primary_deep), bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(Dp.dp(ctx, 14f), Dp.dp(ctx, 14f), Dp.dp(ctx, 14f), Dp.dp(ctx, 14f))
            background = Bg.round(Res.color(ctx, R.color.mist), 16f, ctx = ctx)
            isClickable = true
        }
        // 点一下弹出 TimePickerDialog 改时间。
        val timeBtn = timeBox("%02d:%02d".format(hour, minute))
        // The picker opens at the current draft time and updates both the draft and the label
        // text.
        timeBtn.setOnClickListener {
            TimePickerDialog(ctx, { _, h, m ->
                hour = h; minute = m
                timeBtn.text = "%02d:%02d".format(h, m)
            }, hour, minute, true).show()
        }
        frame.push(timeBtn, 6f)
        frame.push(tv(ctx, "点一下时间即可修改", 11f, Res.color(ctx, R.color.muted_foreground)).apply {
            gravity = Gravity.CENTER
        }, 4f)

        // 重复 —— 快选(每天 / 工作日 / 仅一次)+ 周几芯片,点即生效。
        frame.push(tv(ctx, "重复", 12f, Res.color(ctx, R.color.ink_soft), bold = true), 14f)
        val repeatWrap = col(ctx)
        // Rebuilds the repeat area from onceMode and days. Every preset or chip click calls it
        // again, so the highlights always match the draft.
        fun renderRepeat() {
            repeatWrap.removeAllViews()
            // 快选(单选高亮):每天 / 工作日 / 仅一次
            val preset = when {
                onceMode -> "仅一次"
                days.size == 5 && days.sorted() == listOf(0, 1, 2, 3, 4) -> "工作日"
                days.size == 7 -> "每天"
                else -> ""
            }
            // 每天 and 工作日 overwrite days with 0..6 or 0..4. 仅一次 only sets onceMode and leaves days
            // as they are.
            repeatWrap.addView(choiceRow(ctx, listOf("每天", "工作日", "仅一次"), preset) { v ->
                when (v) {
                    "每天" -> { onceMode = false; days.clear(); days.addAll(0..6) }
                    "工作日" -> { onceMode = false; days.clear(); days.addAll(listOf(0, 1, 2, 3, 4)) }
                    else -> onceMode = true
                }
                renderRepeat()
            })
            // Day chips are shown only in repeating mode. In once mode an explanatory line
            // replaces them.
            if (!onceMode) {
                repeatWrap.addView(row(ctx).apply {
                    // The index i is both the DAY_LABELS position and the value stored in days.
                    // The 周 prefix is removed from the label for display.
                    DAY_LABELS.forEachIndexed { i, label ->
                        val on = days.contains(i)
                        addView(tv(ctx, label.removePrefix("周"), 12.5f, Res.color(ctx, if (on) R.color.primary_foreground else R.color.ink), bold = on).apply {
                            gravity = Gravity.CENTER
                            setPadding(Dp.dp(ctx, 12f), Dp.dp(ctx, 8f), Dp.dp(ctx, 12f), Dp.dp(ctx, 8f))
                            background = Bg.round(Res.color(ctx, if (on) R.color.primary else R.color.muted), 999f, ctx = ctx)
                            isClickable = true
                            setOnClickListener {
                                // on was captured when this chip was drawn. The contains check
                                // stops the same day from being added twice.
                                if (on) days.remove(i) else if (!days.contains(i)) days.add(i)
                                renderRepeat()
                            }
                        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = Dp.dp(ctx, 6f)
                })
            } else {
                repeatWrap.addView(tv(ctx, "仅一次：明天的这个时间提醒你一次。", 11.5f, Res.color(ctx, R.color.muted_foreground)).apply {
                    setPadding(0, Dp.dp(ctx, 6f), 0, 0)
                })
            }
        }
        renderRepeat()
        frame.push(repeatWrap, 6f)

        frame.push(button(ctx, "保存提醒", BtnVariant.PRIMARY, BtnSize.LG, true) {
            // 保存即申请通知权限(拿不到也不拦保存)。
            ensureNotifyPermission()
            // The title is trimmed and falls back to a default when it is blank. The id is reused
            // when editing, otherwise a new one comes from uid("rm"). Days are saved sorted.
            // onceDate is carried over from the reminder being edited. Saving always sets enabled
            // to true.
            val reminder = MealReminder(
                id = r?.id ?: uid("rm"),
                title = title.trim().ifEmpty { "该看看厨房啦 🥬" },
                hour = hour,
                minute = minute,
                repeatDays = if (onceMode) emptyList() else days.sorted(),
                onceDate = r?.onceDate,
                enabled = true,
            )
            // The reminder is saved, then the channel is ensured, then the notification is
            // scheduled, in that order.
            Prefs.saveReminder(ctx, reminder)
            Notify.ensureChannel(ctx)
            Notify.schedule(ctx, reminder)
            // Dismisses the sheet through the dialog variable captured by this closure, then
            // redraws the page.
            dialog?.dismiss()
            act.rerender()
            toastOnce(ctx, "提醒已设置：${reminder.timeText} ${reminder.repeatText} ⏰")
        }, 18f)

        // Shows the sheet and keeps the handle for the save button.
        dialog = sheet(ctx, frame)
    }

    /** 申请通知权限 —— Android 13+ 需要 POST_NOTIFICATIONS,否则通知弹不出来。低版本跳过。 */
    private fun ensureNotifyPermission() {
        // The runtime check applies only from Android 13 (TIRAMISU). Earlier versions return at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = act.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // The request does not block: the caller continues before the user answers. Any
            // exception thrown by the request is caught, so the toggle or save that called this
            // still goes ahead.
            try {
                act.requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7001)
            } catch (e: Exception) {
            }
        }
    }
}
