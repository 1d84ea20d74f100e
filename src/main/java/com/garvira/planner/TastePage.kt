/*
 * Builds the taste-settings page: three single-choice rows and a free-text avoid list, seeded from
 * Prefs and written back only when save is pressed. build mounts a scaffold and renders once into
 * its content. The choices live in local variables captured by the click lambdas, so edits stay in
 * memory until saving. Saving stores them, asks the activity to rerender and shows a toast.
 */
package com.garvira.planner

import android.content.Context
import android.view.View

// ═══════════════════════════════════════════════════════════════════════════
//  口味页：口味风格 + 辣度 + 荤素 + 忌口，保存到 Prefs
// ═══════════════════════════════════════════════════════════════════════════
class TastePage(private val act: MainActivity) {
    private val ctx: Context = act
    private val store: Store get() = act.store

    fun build(): View {
        val page = PageScaffold(ctx)
        page.header("口味设置", "按你家口味筛菜谱：忌口、辣度、荤素")
        page.mount()
        render(page)
        return page.root
    }

    private fun render(page: PageScaffold) {
        val box = page.content
        // Clearing first keeps a repeated render from stacking a second card.
        box.removeAllViews()
        var style = Prefs.tasteStyle(ctx)
        var spicy = Prefs.spicy(ctx)
        var meat = Prefs.meatPref(ctx)
        // The avoid list is edited as one space-separated string and passed to Prefs.setTaste in
        // that form.
        var avoid = Prefs.avoidList(ctx).joinToString(" ")

        val card = card(ctx, 16f, 20f)
        card.push(tv(ctx, "口味风格", 12.5f, Res.color(ctx, R.color.ink_soft), true), 0f)
        val styleBox = col(ctx)
        // 选中后重画整行，让高亮跟着选项走
        fun renderStyle() {
            styleBox.removeAllViews()
            // Each pick rebuilds only this row's box, leaving the other rows and the typed avoid
            // text untouched.
            styleBox.addView(choiceRow(ctx, Prefs.STYLE_OPTIONS, style) { style = it; renderStyle() })
        }
        renderStyle()
        card.push(styleBox, 6f)

        card.push(tv(ctx, "辣度", 12.5f, Res.color(ctx, R.color.ink_soft), true), 16f)
        val spicyBox = col(ctx)
        fun renderSpicy() {
            spicyBox.removeAllViews()
            spicyBox.addView(choiceRow(ctx, Prefs.SPICY_OPTIONS, spicy) { spicy = it; renderSpicy() })
        }
        renderSpicy()
        card.push(spicyBox, 6f)

        card.push(tv(ctx, "荤素倾向", 12.5f, Res.color(ctx, R.color.ink_soft), true), 16f)
        val meatBox = col(ctx)
        fun renderMeat() {
            meatBox.removeAllViews()
            meatBox.addView(choiceRow(ctx, Prefs.MEAT_OPTIONS, meat) { meat = it; renderMeat() })
        }
        renderMeat()
        card.push(meatBox, 6f)

        card.push(tv(ctx, "忌口（用空格分开，菜名带这些字就自动避开）", 12.5f, Res.color(ctx, R.color.ink_soft), true), 16f)
        // The input callback only updates the local string; nothing is stored until the save
        // button runs.
        card.push(input(ctx, "比如：香菜 动物内脏 苦瓜", avoid) { avoid = it }, 6f)
        card.push(tv(ctx, "设置后：食谱库会标注「合口味」，一键生成的周计划也会优先按口味挑菜。", 11.5f, Res.color(ctx, R.color.muted_foreground)).apply {
            setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f)
        }, 14f)
        card.push(button(ctx, "保存口味设置", BtnVariant.PRIMARY, BtnSize.LG, true) {
            // Prefs are written before rerender, so a redraw that reads Prefs sees the new values.
            Prefs.setTaste(ctx, style, spicy, meat, avoid)
            act.rerender()
            toastOnce(ctx, "口味已保存：$style · $spicy · $meat 👌")
        }, 16f)
        box.push(card, 6f)
        Anim.enterUp(card)
    }
}
