/*
 * Builds the registration screen inside a PageScaffold overlay: email, password, optional invite
 * code and an image captcha, plus a random-account filler, an agreement checkbox and links to the
 * legal texts. The captcha comes from AuthApi.fetchCaptcha, and its key is kept in captchaKey,
 * which the register button sends along with the typed code. Each failed registration fetches a
 * new captcha. On success, Account stores the credentials and token, the invite is marked used if
 * one was sent, InviteApi.refreshFree runs, and the overlay closes before the activity re-renders.
 */
package com.garvira.planner

import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.security.SecureRandom

/**
 * 注册页：填邮箱/密码/图形验证码（邀请码选填）注册，成功后自动登录。
 * 另有「随机生成账号」，把随机邮箱和密码填入输入框。
 */
class RegisterPage(private val act: MainActivity) {

    private val ctx: Context = act
    /**
     * Key of the captcha currently shown. It stays empty until the first fetch succeeds, and the
     * register button refuses to submit while it is empty.
     */
    private var captchaKey = ""
    /**
     * Raw PNG bytes of the latest captcha, set together with captchaKey.
     */
    private var captchaBytes: ByteArray? = null

    /**
     * Each call creates fresh views and local state (inputs, agreement flag), while captchaKey
     * lives on the instance and is shared across calls.
     */
    fun build(): View {
        val s = PageScaffold(ctx)
        s.header("注册账号", "注册新账号，邀请好友得免广告", { act.closeOverlay() })
        s.mount()
        val c = s.content

        val emailEt = input(ctx, "邮箱 / 账号")
        val pwWrap = passwordField(ctx, "密码（至少 8 位）")
        val pwEt = pwWrap.edit
        // 本设备用过邀请码则不再显示邀请码输入框
        val usedInviteHere = Account.inviteUsed()
        val inviteEt = input(ctx, "邀请码（选填，填了有免广告奖励）")
        val codeEt = input(ctx, "右侧图片里的验证码")
        val captchaTip = tv(ctx, "验证码加载中，请稍候…", 11f, Res.color(ctx, R.color.muted_foreground)).apply { setPadding(0, Dp.dp(ctx, 6f), 0, 0) }

        val ivCaptcha = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = Bg.round(Res.color(ctx, R.color.muted), 10f, ctx = ctx)
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        val ivHint = tv(ctx, "🔄\n点此加载验证码", 11f, Res.color(ctx, R.color.ink_soft), true).apply {
            gravity = Gravity.CENTER; setLineSpacing(Dp.dp(ctx, 2f).toFloat(), 1f)
        }
        // Local so it can reach the views above. It is called on first build, on image tap, after
        // random generation and after a failed registration. It clears the image and resets the
        // hint first, so a stale picture never sits next to a new prompt.
        fun loadCaptcha() {
            captchaTip.text = "验证码加载中，请稍候…"
            ivHint.text = "加载中…"; ivHint.visibility = View.VISIBLE
            ivCaptcha.setImageDrawable(null)
            App.bg {
                try {
                    val r = AuthApi.fetchCaptcha()
                    // Key and bytes are stored before decoding, so a response whose image fails to
                    // decode still replaces the key.
                    captchaKey = r.key; captchaBytes = r.png
                    // decodeByteArray returns null for bytes it cannot parse, and that null
                    // selects the retry-hint branch below.
                    val bmp = BitmapFactory.decodeByteArray(r.png, 0, r.png.size)
                    App.onUi {
                        if (bmp != null) { ivCaptcha.setImageBitmap(bmp); ivHint.visibility = View.GONE; captchaTip.text = "看不清？点图片换一张" }
                        else { ivHint.text = "图片解析失败，点击重试"; ivHint.visibility = View.VISIBLE; captchaTip.text = "图片解析失败，点图片重试" }
                        // The typed code is cleared in both branches because it belonged to the
                        // previous image.
                        codeEt.setText("")
                    }
                } catch (e: AuthApi.AuthException) {
                    // Only AuthException is caught here. On failure, captchaKey keeps its previous
                    // value.
                    App.onUi { ivHint.text = "加载失败，点击重试"; ivHint.visibility = View.VISIBLE; captchaTip.text = "验证码加载失败，点图片重试" }
                }
            }
        }
        // A 120×44 dp tap target. The hint overlays the image and is hidden once a bitmap shows,
        // and any tap reloads.
        val imgWrap = FrameLayout(ctx).apply {
            layoutParams = v(ctx, Dp.dp(ctx, 120f), Dp.dp(ctx, 44f))
            addView(ivCaptcha); addView(ivHint, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); isClickable = true
            setOnClickListener { loadCaptcha() }
        }
        // 验证码行：图片在输入框左侧
        val capRow = row(ctx).apply {
            addView(imgWrap)
            addView(codeEt, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 10f) })
        }
        val codeBox = col(ctx).apply { addView(capRow); addView(captchaTip) }

        c.push(field(ctx, "邮箱 / 账号", emailEt), 8f)
        c.push(field(ctx, "密码", pwWrap.row), 12f)
        // 邀请码：填写（选填，填了有免广告奖励）
        if (usedInviteHere) {
            c.push(field(ctx, "邀请码", tv(ctx, "本设备已参与过邀请活动，无法再填写邀请码", 12.5f,
                Res.color(ctx, R.color.muted_foreground)).apply {
                setBackground(Bg.round(Res.color(ctx, R.color.muted), 10f, ctx = ctx))
                setPadding(Dp.dp(ctx, 12f), Dp.dp(ctx, 12f), Dp.dp(ctx, 12f), Dp.dp(ctx, 12f))
            }), 12f)
        } else {
            c.push(field(ctx, "邀请码（选填）", inviteEt), 12f)
        }
        c.push(field(ctx, "验证码（点图片可换）", codeBox), 12f)
        // Fills the email and password boxes from genRandomAccount and fetches a new captcha,
        // leaving only the code and the agreement to complete.
        c.push(button(ctx, "🎲 随机生成账号", BtnVariant.SOFT, BtnSize.MD, full = true, onClick = {
            val (u, p) = genRandomAccount()
            emailEt.setText(u)
            pwWrap.edit.setText(p)
            toastOnce(ctx, "已生成账号：$u")
            loadCaptcha()
        }), 10f)

        // 协议勾选：未勾选不能注册。点协议款项打开协议原文。
        var agreed = false
        // This image only reflects agreed. The enclosing row's click listener is what toggles it.
        val chk = ImageView(ctx).apply {
            setImageResource(android.R.drawable.checkbox_off_background)
            layoutParams = v(ctx, Dp.dp(ctx, 22f), Dp.dp(ctx, 22f))
        }
        val agreeRow = row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL; isClickable = true
            addView(chk)
            addView(tv(ctx, "我已阅读并同意", 12.5f, Res.color(ctx, R.color.ink_soft)).apply {
                setPadding(Dp.dp(ctx, 8f), 0, 0, 0)
            }, v(ctx, 0, WRAP_CONTENT, 1f))
            // agreed is a local shared by this listener and the register handler, so it starts
            // false every time build runs.
            setOnClickListener { agreed = !agreed; chk.setImageResource(
                if (agreed) android.R.drawable.checkbox_on_background else android.R.drawable.checkbox_off_background) }
        }
        c.push(agreeRow, 12f)
        // 可点开的协议原文
        val legalRow = row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, "《用户协议》", 12.5f, Res.color(ctx, R.color.primary_deep), true).apply {
                isClickable = true; setOnClickListener { act.openLegal("terms") }
            })
            addView(tv(ctx, " · ", 12.5f, Res.color(ctx, R.color.ink_soft)))
            addView(tv(ctx, "《隐私政策》", 12.5f, Res.color(ctx, R.color.primary_deep), true).apply {
                isClickable = true; setOnClickListener { act.openLegal("privacy") }
            })
        }
        c.push(legalRow, 4f)

        // Created with an empty handler and wired afterwards, because the real handler changes
        // regBtn itself, which cannot be referenced inside its own initializer.
        val regBtn: TextView = button(ctx, "注册并登录", BtnVariant.PRIMARY, BtnSize.LG, full = true, onClick = {})
        regBtn.setOnClickListener {
            val u = emailEt.text.toString().trim()
            val p = pwEt.text.toString()
            val code = codeEt.text.toString().trim()
            // Checks stop at the first failure, in this order: agreement, empty email or password,
            // password length (7 chars fails, 8 passes), captcha not loaded, then empty code.
            if (!agreed) { toastOnce(ctx, "请先阅读并同意《用户协议》与《隐私政策》"); return@setOnClickListener }
            if (u.isEmpty() || p.isEmpty()) { toastOnce(ctx, "请填写邮箱和密码"); return@setOnClickListener }
            if (p.length < 8) { toastOnce(ctx, "密码至少 8 位"); return@setOnClickListener }
            if (captchaKey.isEmpty()) { toastOnce(ctx, "验证码还没加载好，请稍候"); return@setOnClickListener }
            if (code.isEmpty()) { toastOnce(ctx, "请输入验证码"); return@setOnClickListener }
            // Disabled before the request so repeated taps cannot start a second registration.
            // Only the failure branch re-enables it.
            regBtn.isEnabled = false; regBtn.text = "注册中…"
            val (over, lbl) = showLoading(act, "正在注册…")
            App.bg {
                try {
                    // 本设备用过邀请码就不再提交
                    val invCode = if (Account.inviteUsed()) "" else inviteEt.text.toString().trim()
                    // 注册成功后自动登录
                    val a = AuthApi.register(u, p, captchaKey, code, invCode)
                    Account.saveAuth(u, p, a.appToken, a.userId, a.appTtl, true)
                    // The device is marked only after a successful registration that actually
                    // carried a code.
                    if (invCode.isNotEmpty()) Account.markInviteUsed()
                    InviteApi.refreshFree()
                    // Removes the loading layer, closes this overlay, then re-renders so the
                    // logged-in state shows.
                    App.onUi { hideLoading(act, over); act.closeOverlay(); act.rerender(); toastOnce(ctx, "注册成功，已自动登录 🎉") }
                } catch (e: AuthApi.AuthException) {
                    // Restores the button and loads a new captcha, which clears the code box once
                    // it decodes. It then shows the message from friendlyRegisterError, using a
                    // generic text when the exception has none.
                    App.onUi { hideLoading(act, over); regBtn.isEnabled = true; regBtn.text = "注册并登录"; loadCaptcha(); toastOnce(ctx, AuthApi.friendlyRegisterError(e.message ?: "注册失败")) }
                }
            }
        }
        c.push(regBtn, 18f)
        c.push(button(ctx, "已有账号？去登录", BtnVariant.TEXT, BtnSize.MD, onClick = { act.openLogin() }), 8f)
        // The first captcha fetch starts as soon as the page is built.
        loadCaptcha()
        return s.root
    }

    /**
     * 随机生成注册账号：邮箱 13 位（英文大写+英文小写+数字）@163.com；密码 12 位（同一字符集）。
     */
    private fun genRandomAccount(): Pair<String, String> {
        val r = SecureRandom()
        val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"   // 英文大写+英文小写+数字
        val idLen = 13
        // 13 independent draws from the 62-character set. nextInt(62) yields 0..61, so index 0
        // gives 'a' and 61 gives '9'.
        val local = (1..idLen).map { chars[r.nextInt(chars.length)] }.joinToString("")
        // 12 characters, above the 8-character minimum enforced on submit.
        val pwd = (1..12).map { chars[r.nextInt(chars.length)] }.joinToString("")
        // Returned as (email, password), the order the random-account button destructures.
        return "$local@163.com" to pwd
    }
}
