/*
 * Builds the check-in overlay from the store's plan for today and a day count kept in act state.
 * On the first build while logged in, it marks checkin.fetched and asks StepSubmit for the count,
 * re-rendering when the count arrives. Later builds read checkin.days. The button submits today's
 * dish count and stores the returned total.
 */
package com.garvira.planner

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * 打卡：今天计划的菜、累计打卡天数（账号服务报的，打开时拉一次，存 act 状态 checkin.days）、打卡按钮。
 */
class CheckInPage(private val act: MainActivity) {
    private val ctx: Context = act
    private val store: Store get() = act.store

    fun build(): View {
        val sc = PageScaffold(ctx)
        sc.header("每日打卡", "按计划做了饭，就来打个卡", { act.closeOverlay() })
        sc.mount()
        val c = sc.content

        // The flag is set before the request, so the rerender that calls build again does not
        // start a second fetch. A null reply leaves days empty, which shows a dash.
        if (Account.isLoggedIn() && act.state("checkin.fetched") != "1") {
            act.setState("checkin.fetched", "1")
            StepSubmit.fetchDays { days ->
                if (days != null) { act.setState("checkin.days", "$days"); act.rerender() }
            }
        }

        // count is taken once per build, so the button's zero check uses the value from the last
        // render.
        val day = todayDayIndex()
        val count = StepSubmit.computeTodayCount(store)
        push(c, card(ctx, 16f, 18f).apply {
            push(this, cardHead(ctx, "今天（${DAY_LABELS[day]}）的菜", "共 $count 道"), 0f)
            val meals = MEAL_SLOTS.mapNotNull { s ->
                val names = store.dishesAt(day, s).mapNotNull { store.recipeById(it)?.name }
                if (names.isEmpty()) null else "${MEAL_LABELS[s]}：${names.joinToString("、")}"
            }
            if (meals.isEmpty()) push(this, tv(ctx, "今天还没有安排菜，去计划页排几道吧。", 13f, Res.color(ctx, R.color.muted_foreground)), 10f)
            meals.forEach { push(this, tv(ctx, it, 13.5f, Res.color(ctx, R.color.ink)), 10f) }
        }, 4f)

        push(c, card(ctx, 16f, 18f).apply {
            push(this, row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(tv(ctx, "已打卡", 14f, Res.color(ctx, R.color.ink), true), v(ctx, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val days = act.state("checkin.days")
                addView(tv(ctx, when {
                    !Account.isLoggedIn() -> "登录后累计"
                    days.isEmpty() -> "—"
                    else -> "$days 天"
                }, 18f, Res.color(ctx, R.color.primary_deep), true))
            }, 0f)
        }, 14f)

        push(c, button(ctx, "确认打卡", BtnVariant.PRIMARY, BtnSize.LG, full = true) {
            when {
                !Account.isLoggedIn() -> toastOnce(ctx, "请先登录再打卡，登录后打卡天数会累计在账号下")
                count == 0 -> toastOnce(ctx, "今天还没有安排菜，先去计划页排几道再来打卡")
                else -> StepSubmit.submit(count) { days ->
                    if (days == null) { toastOnce(ctx, "打卡失败，请检查网络后重试"); return@submit }
                    Stats.event(Stats.Event.CHECKIN)
                    act.setState("checkin.days", "$days")
                    act.rerender()
                    toastOnce(ctx, "打卡成功，已累计打卡 $days 天 🎉")
                }
            }
        }, 16f)
        return sc.root
    }
}
