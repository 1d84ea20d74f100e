/*
 * Shows drawn recipes in a dialog with a header, a round table of tappable dishes, the dish names
 * and action buttons, and adds them all to today's plan on request. showDishTable resolves ids
 * through the store, builds a card inside a dimmed full-screen root, shows the dialog and then
 * animates the card in. Tapping a dish closes the dialog and opens its detail, while the add-all
 * button calls addAllToToday, which writes to the store and rerenders the activity before
 * returning the message to toast. DishTableView places its children itself, spacing them evenly on
 * a ring.
 */
package com.garvira.planner

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.math.min

/**
 * 弹窗展示抽中的菜：点桌上的菜直接看做法，可一键全排进今天。
 *
 * @param onSpinAgain 不为 null 时显示「再转一次」按钮
 */
fun showDishTable(act: MainActivity, ids: List<String>, onSpinAgain: (() -> Unit)? = null) {
    val ctx: Context = act
    // Ids the store cannot resolve are dropped, so fewer dishes than ids may appear; if none
    // resolve, no dialog is shown.
    val recipes = ids.mapNotNull { act.store.recipeById(it) }
    if (recipes.isEmpty()) return

    val dialog = Dialog(ctx, R.style.DialogTransparent)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // 半透明遮罩，点空白处关闭
    val root = FrameLayout(ctx).apply {
        setBackgroundColor(Color.parseColor("#8F16211A"))
        isClickable = true
        setOnClickListener { dialog.dismiss() }
    }
    val card = col(ctx).apply {
        val p = Dp.dp(ctx, 14f)
        setPadding(p, p, p, Dp.dp(ctx, 16f))
        background = Bg.round(Color.parseColor("#FFFDF9"), 26f, ctx = ctx)
        // The card consumes its own taps so they do not reach the root's dismiss listener.
        isClickable = true
    }

    // 顶部标题条
    val header = col(ctx).apply {
        val p = Dp.dp(ctx, 13f)
        setPadding(p, p, p, p)
        background = Bg.gradDiagonal(Color.parseColor("#FFB74D"), Color.parseColor("#FFE3AE"), 18f, ctx)
        gravity = Gravity.CENTER_HORIZONTAL
        addView(tv(ctx, "🎉  上菜啦", 19f, Color.WHITE, true))
    }
    val sub = tv(
        ctx,
        if (recipes.size == 1) "转盘停在这道，就它了"
        else "一次给你上了 ${recipes.size} 道菜 · 全库 ${act.store.data.recipes.size} 道里抽的",
        11.5f, Color.parseColor("#8A5714"), true
    )
    sub.setPadding(0, Dp.dp(ctx, 5f), 0, 0)
    header.addView(sub)
    push(card, header, 0f)

    // 桌面：正方形，宽度受屏幕限制
    val side = min(ctx.resources.displayMetrics.widthPixels - Dp.dp(ctx, 68f), Dp.dp(ctx, 336f))
    val table = DishTableView(ctx, recipes) { r ->
        dialog.dismiss()
        act.openDetail(r.id)
    }
    push(card, table, 12f)
    (table.layoutParams as LinearLayout.LayoutParams).apply {
        width = side
        height = side
        gravity = Gravity.CENTER_HORIZONTAL
    }

    val hint = tv(ctx, "👆 点桌上的菜，直接看做法", 11f, Res.color(ctx, R.color.ink_soft), true)
    hint.gravity = Gravity.CENTER
    push(card, hint, 2f)

    val names = tv(ctx, recipes.joinToString("、") { it.name }, 12f, Res.color(ctx, R.color.ink), true)
    names.gravity = Gravity.CENTER
    names.setLineSpacing(Dp.dp(ctx, 4f).toFloat(), 1f)
    push(card, names, 10f)

    // 操作按钮
    val actions = row(ctx).apply {
        gravity = Gravity.CENTER
        isBaselineAligned = false
    }
    // Both buttons use width 0 with weight 1, so they split the row equally when the second one is
    // present.
    actions.addView(
        button(ctx, "➕ 全排进今天", BtnVariant.PRIMARY, BtnSize.LG) {
            val msg = addAllToToday(act, recipes)
            dialog.dismiss()
            toastOnce(ctx, msg)
            // The count is computed only after addAllToToday has changed the store, and the
            // submission callback does nothing.
            if (StepSubmit.canSubmit()) {
                StepSubmit.submit(StepSubmit.computeTodayCount(act.store)) { }
            }
        },
        LinearLayout.LayoutParams(0, Dp.dp(ctx, 46f), 1f)
    )
    if (onSpinAgain != null) {
        actions.addView(hGap(ctx, 10f))
        actions.addView(
            button(ctx, "🎲 再转一次", BtnVariant.SOFT, BtnSize.LG) {
                dialog.dismiss()
                onSpinAgain()
            },
            LinearLayout.LayoutParams(0, Dp.dp(ctx, 46f), 1f)
        )
    }
    push(card, actions, 14f)
    push(card, button(ctx, "收好了，先看看", BtnVariant.GHOST, BtnSize.MD, true) {
        dialog.dismiss()
    }, 8f)

    root.addView(card, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
        gravity = Gravity.CENTER
        leftMargin = Dp.dp(ctx, 16f)
        rightMargin = Dp.dp(ctx, 16f)
    })
    dialog.setContentView(root)
    dialog.window?.let { w ->
        w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        w.setGravity(Gravity.CENTER)
        val attrs = w.attributes
        attrs.dimAmount = 0.52f
        w.attributes = attrs
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }
    dialog.show()

    // 入场动画：缩放 + 淡入 + 上移
    card.scaleX = 0.86f
    card.scaleY = 0.86f
    card.alpha = 0f
    card.translationY = Dp.dp(ctx, 22f).toFloat()
    // With tension 0.85 the overshoot lets the scale pass slightly beyond 1 before it settles.
    card.animate().scaleX(1f).scaleY(1f).alpha(1f).translationY(0f).setDuration(300L)
        .setInterpolator(OvershootInterpolator(0.85f)).start()
}

/**
 * 把菜全部排进今天：晚餐空着就排晚餐，否则排午餐；已有的菜跳过。
 * @return 给用户的提示文案
 */
fun addAllToToday(act: MainActivity, list: List<Recipe>): String {
    val store = act.store
    if (list.isEmpty()) return "桌上还没菜呢"
    val day = todayDayIndex()
    // Dinner is used only while it is empty; otherwise lunch is used even if lunch already has
    // dishes. For example, three recipes with one already at lunch give "2 added, 1 skipped".
    val meal = if (store.dishesAt(day, "dinner").isEmpty()) "dinner" else "lunch"
    // Falls back to a generic label when the meal has no entry in MEAL_LABELS.
    val label = MEAL_LABELS[meal] ?: "这一餐"
    var added = 0
    var skipped = 0
    for (r in list) {
        // The meal's dishes are read again from the store on each pass rather than cached.
        if (store.dishesAt(day, meal).contains(r.id)) {
            skipped++
            continue
        }
        store.addDish(day, meal, r.id)
        added++
    }
    // The shopping list is generated only when it has no lines; an existing list is left as it is.
    if (store.data.shopping.lines.isEmpty()) store.generateShopping()
    // Rerenders so the activity shows the new dishes before the message is returned for the toast.
    act.rerender()
    return when {
        added == 0 -> "今天${label} 已经有这些菜了"
        skipped > 0 -> "已把 $added 道菜排进今天${label}（$skipped 道重复已跳过）"
        else -> "已把 $added 道菜排进今天${label}"
    }
}

/** 餐桌：抽中的菜摆成一圈（只有一道就放正中），点哪道回调 onPick。 */
class DishTableView(ctx: Context, private val recipes: List<Recipe>, onPick: (Recipe) -> Unit) : FrameLayout(ctx) {
    /**
     * Each recipe becomes a clickable 96 dp column holding an 84 dp image and a one-line name,
     * added in recipe order, which is the order onLayout places them around the ring.
     */
    init {
        background = Bg.circle(Res.color(ctx, R.color.wood_light))
        recipes.forEach { r ->
            addView(col(ctx).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                val side = Dp.dp(ctx, 84f)
                addView(dishImage(ctx, Assets.recipeImage(r), side, side, 999f))
                addView(tv(ctx, r.name, 12f, Res.color(ctx, R.color.wood_deep), true).apply { gravity = Gravity.CENTER; maxLines = 1 })
                isClickable = true
                setOnClickListener { onPick(r) }
            }, LayoutParams(Dp.dp(ctx, 96f), ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cx = (r - l) / 2.0; val cy = (b - t) / 2.0
        // The radius is 52% of half the smaller side; a single child gets 0 and so sits at the
        // centre.
        val ring = if (childCount > 1) min(cx, cy) * 0.52 else 0.0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            // Starting at -π/2 puts child 0 at the top, and because y grows downward the rest
            // follow clockwise; three children land at -90°, 30° and 150°.
            val a = 2 * Math.PI * i / childCount - Math.PI / 2
            // Subtracting half the measured size centres each child on its ring point; in a 600 px
            // table, child 0 is centred at (300, 144).
            val x = (cx + ring * Math.cos(a) - c.measuredWidth / 2.0).toInt()
            val y = (cy + ring * Math.sin(a) - c.measuredHeight / 2.0).toInt()
            c.layout(x, y, x + c.measuredWidth, y + c.measuredHeight)
        }
    }
}
