/*
 * Builds the invite overlay page. A signed-out user sees only a login prompt. A signed-in user
 * sees their user ID as the invite code, a QR image of it, a copy button, the rules and the
 * remaining ad-free time. The first build for each clear of the invite state starts a background
 * refresh of the ad-free time, and a later rerender rebuilds the page with the new value.
 */
package com.garvira.planner

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * 邀请好友：未登录 → 先登录；已登录 → 邀请码（即账号 ID）、二维码、复制、规则、免广告剩余时长。
 * 打开时向账号服务刷新一次免广告时长（act 状态 invite.refreshed 防止反复刷新）。
 */
class InvitePage(private val act: MainActivity) {
    private val ctx: Context = act

    fun build(): View {
        val sc = PageScaffold(ctx)
        sc.header("邀请好友", "好友注册填你的邀请码，双方各得免广告", { act.closeOverlay() })
        sc.mount()
        val c = sc.content

        if (!Account.isLoggedIn()) {
            push(c, card(ctx, 16f, 18f).apply {
                push(this, cardHead(ctx, "登录后才有邀请码", "你的邀请码就是账号 ID，登录后在这里查看和复制。"), 0f)
                push(this, button(ctx, "去登录", BtnVariant.PRIMARY, BtnSize.LG, full = true) { act.openLogin() }, 14f)
            }, 4f)
            return sc.root
        }

        // The flag is set before the background work starts, so the rerender that follows does not
        // fetch again. ProfilePage clears the invite.* state before opening this page, so each
        // visit refreshes once.
        if (act.state("invite.refreshed") != "1") {
            act.setState("invite.refreshed", "1")
            // refreshFree runs off the UI thread. The rerender is posted back to the UI thread
            // whether or not the refresh changed anything.
            App.bg { InviteApi.refreshFree(); App.onUi { act.rerender() } }
        }

        val code = Account.userId()
        push(c, card(ctx, 18f, 20f).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(tv(ctx, "我的邀请码", 12.5f, Res.color(ctx, R.color.ink_soft), true))
            push(this, tv(ctx, code, 26f, Res.color(ctx, R.color.primary_deep), true).apply { gravity = Gravity.CENTER }, 6f)
            // An empty user ID gets no QR image, but the code text and the copy button still show.
            if (code.isNotEmpty()) {
                val side = Dp.dp(ctx, 180f)
                push(this, ImageView(ctx).apply {
                    setImageBitmap(QrCode.bitmap(code))
                    layoutParams = v(ctx, side, side)
                }, 14f)
            }
            push(this, button(ctx, "复制邀请码", BtnVariant.PRIMARY, BtnSize.MD) {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("邀请码", code))
                toastOnce(ctx, "邀请码已复制：$code")
            }, 14f)
        }, 4f)

        push(c, card(ctx, 16f, 16f).apply {
            push(this, cardHead(ctx, "规则"), 0f)
            push(this, tv(ctx, "好友注册时填你的邀请码，双方各得 7 天免广告。", 13f, Res.color(ctx, R.color.ink_soft)).apply {
                setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f)
            }, 8f)
            push(this, row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(tv(ctx, "免广告", 13.5f, Res.color(ctx, R.color.ink), true), v(ctx, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // AdFree is read at build time, so this shows the value from before the refresh
                // until the rerender arrives.
                addView(if (AdFree.isActive) tag(ctx, AdFree.remainingText(), TagTone.LEAF) else tag(ctx, "暂无", TagTone.MUTED))
            }, 12f)
        }, 14f)
        return sc.root
    }
}
