/*
 * Builds the profile tab. It shows an account card, either the ad-free status or an invite entry,
 * a menu of feature shortcuts, legal links and, when allowed, a banner ad. Every build reads
 * Account and AdFree afresh, so actions that change them, such as sign-out, call rerender. The
 * check-in and invite entries clear their page's state prefix before opening, so those pages start
 * fresh and InvitePage refreshes the ad-free time again.
 */
package com.garvira.planner

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * 我的：账号卡（未登录 → 登录 / 注册；已登录 → 邮箱、ID、第三方接入、退出登录）、
 * 免广告时长或邀请入口、功能入口、底部横幅（开广告且不在免广告期时）。
 */
class ProfilePage(private val act: MainActivity) {
    private val ctx: Context = act

    fun build(): View {
        val sc = PageScaffold(ctx)
        // The subtitle follows the login state at build time.
        sc.header("我的", if (Account.isLoggedIn()) "已登录" else "登录后可邀请好友、打卡累计天数")
        sc.mount()
        val c = sc.content

        push(c, accountCard(), 4f)
        push(c, adFreeCard(), 14f)

        push(c, card(ctx, 16f, 16f).apply {
            push(this, cardHead(ctx, "常用"), 0f)
            push(this, menuItem(ctx, "口味设置", "忌口、辣度、荤素偏好") { act.openTaste() }, 12f)
            push(this, menuItem(ctx, "提醒", "做饭提醒、补货提醒") { act.openReminder() }, 8f)
            push(this, menuItem(ctx, "打卡", "按计划做了饭就来打个卡") { act.clearState("checkin."); act.openCheckIn() }, 8f)
            push(this, menuItem(ctx, "邀请好友", "双方各得 7 天免广告") { act.clearState("invite."); act.openInvite() }, 8f)
            push(this, menuItem(ctx, "买菜花费", "记一笔，按月按年看花了多少") { act.openGrocery() }, 8f)
            push(this, menuItem(ctx, "设置", "导出数据、清空数据、崩溃日志") { act.openSettings() }, 8f)
        }, 14f)

        push(c, row(ctx).apply {
            gravity = Gravity.CENTER
            addView(button(ctx, "《用户协议》", BtnVariant.TEXT, BtnSize.SM) { act.openLegal("terms") })
            addView(button(ctx, "《隐私政策》", BtnVariant.TEXT, BtnSize.SM) { act.openLegal("privacy") })
        }, 10f)

        // 横幅：开了广告、不在免广告期、配了代码位才拉；失败就什么都不显示
        if (RemoteConfig.adsEnabled() && !AdFree.isActive && PangleAd.isBannerConfigured()) {
            val slot = FrameLayout(ctx)
            // The empty slot is placed first, so the banner lands in this position whenever the
            // load callback arrives.
            push(c, slot, 14f)
            // The callback may receive a banner reused from an earlier build. The rendered flag
            // says whether it has already been rendered, so render and the mark happen only on
            // first use.
            PangleAd.loadBanner(act, 360f, 60f, onReady = { ad, rendered ->
                val view = ad.expressAdView
                // 缓存的横幅还挂在上一次构建的页面上，先摘下来
                (view.parent as? ViewGroup)?.removeView(view)
                slot.addView(view, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                if (!rendered) { ad.render(); PangleAd.markBannerRendered() }
            }, onFail = { })
        } else {
            // When the banner should not show, any loaded banner is released instead of being kept
            // for the next build.
            PangleAd.releaseBanner()
        }

        act.keepScroll(sc, "profile")
        return sc.root
    }

    private fun accountCard(): View = card(ctx, 18f, 18f).apply {
        if (!Account.isLoggedIn()) {
            push(this, cardHead(ctx, "还没登录", "本机数据不登录也能用；登录后可邀请好友、打卡、接入第三方"), 0f)
            push(this, row(ctx).apply {
                addView(button(ctx, "登录", BtnVariant.PRIMARY, BtnSize.MD) { act.openLogin() }, v(ctx, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(hGap(ctx, 10f))
                addView(button(ctx, "注册", BtnVariant.OUTLINE, BtnSize.MD) { act.openRegister() }, v(ctx, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }, 14f)
            return@apply
        }
        // An empty stored email falls back to a default display name.
        push(this, cardHead(ctx, Account.getString(Account.K_USER_EMAIL).ifEmpty { "章鱼宝盒用户" }, "ID：${Account.userId()}"), 0f)
        // A non-empty K_BIND_WECHAT value is shown as the linked name; an empty value shows the
        // link button instead.
        val bindName = Account.getString(Account.K_BIND_WECHAT)
        push(this, row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, "第三方", 13.5f, Res.color(ctx, R.color.ink), true), v(ctx, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (bindName.isNotEmpty()) addView(tag(ctx, "已接入 $bindName", TagTone.LEAF))
            else addView(button(ctx, "去接入", BtnVariant.SOFT, BtnSize.SM) { act.openBind() })
        }, 14f)
        push(this, button(ctx, "退出登录", BtnVariant.GHOST, BtnSize.MD, full = true) {
            confirm(ctx, "退出登录", "退出后本机的菜谱、库存、计划和清单都还在，下次登录接着用。", "退出", "取消") {
                // Runs only after the dialog is confirmed. Sign-out happens before rerender, so
                // the rebuilt view reads the signed-out Account.
                Account.signOutKeepData()
                act.rerender()
                toastOnce(ctx, "已退出登录，本机数据已保留")
            }
        }, 14f)
    }

    /**
     * While ad-free time is active, this shows the remaining-time tag. Otherwise it becomes an
     * invite entry that, like the menu item, clears the invite state before opening the invite
     * page.
     */
    private fun adFreeCard(): View =
        if (AdFree.isActive) card(ctx, 16f, 16f).apply {
            push(this, row(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(tv(ctx, "免广告中", 14f, Res.color(ctx, R.color.ink), true), v(ctx, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(tag(ctx, AdFree.remainingText(), TagTone.LEAF))
            }, 0f)
        } else menuItem(ctx, "邀请好友，各得 7 天免广告", "好友注册时填你的邀请码就行") {
            act.clearState("invite."); act.openInvite()
        }
}
