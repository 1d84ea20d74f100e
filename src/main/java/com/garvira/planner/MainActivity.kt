package com.garvira.planner

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.garvira.planner.Dp.dp

/** 隐私协议弹窗。同意 → 写标志位并开启统计、初始化广告 SDK、拉取远程配置。 */
fun showPrivacyGate(act: MainActivity) {
    /** 用外部浏览器打开网页（无可用应用时提示）。 */
    fun openWeb(url: String) {
        try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (e: Throwable) { toastOnce(act, "未找到可打开网页的应用") }
    }

    /** 在简介文字中为关键字加 ClickableSpan（点了执行动作；LinkMovementMethod 接管点击）。 */
    fun addIntroLink(b: SpannableStringBuilder, s: String, action: () -> Unit) {
        val i = b.indexOf(s)
        if (i < 0) return
        b.setSpan(object : ClickableSpan() {
            override fun onClick(w: View) = action()
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Res.color(act, R.color.primary_deep); ds.isUnderlineText = false
            }
        }, i, i + s.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    val ctx = act
    val dlg = Dialog(ctx)
    dlg.setCancelable(false)
    dlg.setCanceledOnTouchOutside(false)
    val box = col(ctx).apply {
        setPadding(dp(ctx, 18f), dp(ctx, 20f), dp(ctx, 18f), dp(ctx, 18f))
        background = Bg.round(Res.color(ctx, R.color.card), 22f, dp = ctx)   // 白色圆角弹窗卡
        isClickable = true   // 阻断点击穿透到背后页面
    }
    box.addView(tv(ctx, "欢迎使用章鱼宝盒", 19f, Res.color(ctx, R.color.ink), bold = true))
    // 开头简介，「《隐私政策》」「《用户协议》」可点
    val intro = TextView(ctx).apply {
        textSize = 13f; setTextColor(Res.color(ctx, R.color.ink_soft))
        includeFontPadding = false; setLineSpacing(dp(ctx, 4f), 1f)
        setPadding(0, dp(ctx, 10f), 0, 0)
    }
    val txt = SpannableStringBuilder(
        "开发者：示例软件工作室。\n" +
        "章鱼宝盒是一款膳食规划工具：菜谱、库存、一周菜计划和采购清单均保存在你的手机本地。" +
        "在开始使用前，请阅读并同意《隐私政策》与《用户协议》。")
    addIntroLink(txt, "《隐私政策》") { openWeb("https://privacy.example/privacy.html") }
    addIntroLink(txt, "《用户协议》") { act.openLegal("terms") }
    intro.text = txt
    intro.movementMethod = LinkMovementMethod.getInstance()
    intro.highlightColor = Color.TRANSPARENT
    box.addView(intro)
    // 协议要点：账号（跨设备同步）+ 本地数据 + 权限 + SDK 声明。完整条款见《隐私政策》《用户协议》
    box.addView(tv(ctx,
        "1. 账号信息：注册/登录时，邮箱与密码经 HTTPS 提交至账号服务，用于跨设备登录；\n" +
        "2. 本地数据：菜谱、库存、周计划、买菜花费等仅存本机，卸载即删除；\n" +
        "3. 权限告知：网络（账号/云同步/广告）、通知与闹钟（提醒功能，运行时弹窗申请、拒绝不影响其它功能）、开机自启（恢复提醒）；\n" +
        "4. 第三方广告 SDK（穿山甲 GroMore）：为你展示广告并在同意本政策后收集设备标识符（AndroidID、OAID）、MAC 地址、软件安装列表、网络信息、粗略位置等，用于广告投放、归因与反作弊（详见《隐私政策》第三条）；不同意则 SDK 不初始化、不采集任何信息；\n" +
        "5. 撤回：不同意或注销，不收集任何信息、不初始化任何 SDK。",
        11.5f, Res.color(ctx, R.color.muted_foreground)).apply {
        setLineSpacing(dp(ctx, 4f), 1f)
        setPadding(dp(ctx, 8f), dp(ctx, 10f), dp(ctx, 8f), dp(ctx, 6f))
        background = Bg.round(Res.color(ctx, R.color.muted), 12f, dp = ctx)
    }, topDp = 8f)
    box.addView(row(ctx).apply {
        gravity = Gravity.CENTER
        addView(button(ctx, "查看《隐私政策》（网页版）", BtnVariant.TEXT, BtnSize.SM, wide = false) {
            openWeb("https://privacy.example/privacy.html")
        })
        addView(button(ctx, "《用户协议》", BtnVariant.TEXT, BtnSize.SM, wide = false) { act.openLegal("terms") })
    }, topDp = 6f)
    box.addView(button(ctx, "不同意", BtnVariant.GHOST, BtnSize.MD, wide = true) {
        act.confirm("不同意将退出", "未同意《隐私政策》无法使用章鱼宝盒，且不会上传或获取任何数据。确定退出吗？",
            "退出应用", "再想想") { act.finish() }
    }, topDp = 14f)
    box.addView(button(ctx, "同意并继续", BtnVariant.PRIMARY, BtnSize.LG, wide = true) {
        // 同意 → 写标志位、开启埋点、按开关初始化广告 SDK、拉取远程配置
        App.privacyAgreed = true
        Stats.enable()
        if (RemoteConfig.adsEnabled()) PangleAd.initIfAgreed(act)
        RemoteConfig.restoreLocal()
        App.bg { InviteApi.refreshFree() }   // 解锁状态拉取
        dlg.dismiss()
        // 拉取远程配置，开启公告时弹出公告
        RemoteConfig.refresh { _ ->
            if (RemoteConfig.noticeEnabled()) showNotice(act)
        }
        act.rerender()
    }, topDp = 8f)
    dlg.setContentView(box)
    dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dlg.window?.setLayout((act.resources.displayMetrics.widthPixels * 0.90f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)   // 宽度取屏宽 90%
    dlg.window?.setGravity(Gravity.CENTER)
    dlg.show()
}
