/*
 * Builds the login overlay page: a header whose back action closes the overlay, a brand card, a
 * form card and a link to registration. The account and password fields start filled with the
 * values Account remembers. The login button checks the input, shows a loading overlay and calls
 * AuthApi.login on App.bg. On success it saves the auth data with the remember choice and
 * refreshes invite state. It then returns to the UI thread to hide the loading overlay, close this
 * page and rerender.
 */
package com.garvira.planner

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.garvira.planner.Dp.dp

/**
 * 登录页 —— 品牌抬头 / 邮箱+密码 / 记住账号 / 登录 / 去注册。
 */
class LoginPage(private val act: MainActivity) {
    private val ctx: Context = act

    fun build(): View {
        val s = PageScaffold(act)
        s.header("登录", "章鱼宝盒账号", { act.closeOverlay() })
        s.mount()
        val c = s.content

        // ── 品牌卡 ──
        val brand = card(ctx, 18f, 22f).apply {
            background = Bg.gradVertical(Res.color(ctx, R.color.mist), Res.color(ctx, R.color.card), 22f, ctx = ctx)
        }
        push(brand, row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, "🍽️", 34f, Res.color(ctx, R.color.ink)))
            addView(col(ctx).apply {
                addView(tv(ctx, "欢迎回来", 18f, Res.color(ctx, R.color.ink), bold = true))
                addView(tv(ctx, "登录后数据可在本机与云端同步", 12f, Res.color(ctx, R.color.ink_soft)).apply {
                    setPadding(0, dp(ctx, 4f), 0, 0)
                })
            }, v(ctx, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(ctx, 12f) })
        }, 0f)
        push(c, brand, 6f)

        // ── 表单卡 ──
        val form = card(ctx, 16f, 20f)
        val emailEt = input(ctx, "邮箱 / 账号", Account.rememberedEmail())
        val pwField = passwordField(ctx, "密码（8~64 位）", Account.rememberedPassword())
        push(form, field(ctx, "账号", emailEt), 0f)
        push(form, field(ctx, "密码", pwField.row), 14f)

        // 记住账号密码（默认开，下次免输入；点击切换）
        var remember = true
        val rememberBox = ImageView(ctx).apply {
            setImageResource(android.R.drawable.checkbox_on_background)
            layoutParams = v(ctx, dp(ctx, 22f), dp(ctx, 22f))
        }
        val rememberLbl = tv(ctx, " 记住账号密码（下次免输入）", 12.5f, Res.color(ctx, R.color.ink_soft)).apply {
            setPadding(dp(ctx, 8f), 0, 0, 0)
        }
        val rememberRow = row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            addView(rememberBox)
            addView(rememberLbl, v(ctx, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            setOnClickListener {
                remember = !remember
                rememberBox.setImageResource(
                    if (remember) android.R.drawable.checkbox_on_background
                    else android.R.drawable.checkbox_off_background)
            }
        }
        push(form, rememberRow, 12f)

        val loginBtn = button(ctx, "登录", BtnVariant.PRIMARY, BtnSize.LG, full = true) {}
        loginBtn.setOnClickListener {
            // Only the account is trimmed; the password is sent exactly as typed, so any leading
            // or trailing spaces stay part of it.
            val e = emailEt.text.toString().trim()
            val p = pwField.edit.text.toString()
            // An empty account or password stops here with a toast, before any loading overlay or
            // network call.
            if (e.isEmpty() || p.isEmpty()) { toastOnce(ctx, "请填写账号和密码"); return@setOnClickListener }
            val (ovLogin, _) = showLoading(act, "正在登录…")
            App.bg {
                try {
                    val r = AuthApi.login(e, p)
                    // Auth data is saved before the invite refresh runs. UI work is posted back
                    // with App.onUi because this block runs on App.bg.
                    Account.saveAuth(e, p, r.appToken, r.userId, r.appTtl, remember)
                    // 登录成功后拉一次邀请状态 + 解锁
                    InviteApi.refreshFree()
                    App.onUi {
                        hideLoading(act, ovLogin)
                        act.closeOverlay()
                        act.rerender()
                        toastOnce(ctx, "登录成功 👋")
                    }
                } catch (ex: AuthApi.AuthException) {
                    App.onUi { hideLoading(act, ovLogin); loginBtn.isEnabled = true; loginBtn.text = "登录"
                        toastOnce(ctx, AuthApi.friendlyLoginError(ex.message ?: "登录失败")) }
                }
            }
        }
        push(form, loginBtn, 18f)

        push(c, form, 14f)

        // openRegister swaps this overlay for the register page; overlays do not stack.
        push(c, button(ctx, "没有账号？去注册", BtnVariant.SOFT, BtnSize.MD, full = true) {
            act.openRegister()
        }, 12f)

        push(c, tv(ctx, "登录即表示同意《隐私政策》。账号用于章鱼宝盒的云端同步，可在多设备通用。",
            11f, Res.color(ctx, R.color.muted_foreground)).apply {
            gravity = Gravity.CENTER; setLineSpacing(dp(ctx, 3f).toFloat(), 1f)
            setPadding(dp(ctx, 10f), dp(ctx, 6f), dp(ctx, 10f), 0)
        }, 14f)

        return s.root
    }
}
