/*
 * Drives a page that links the logged-in account to WeChat through a small state machine. The
 * phase field picks which card render() draws into body, and every state change sets phase and
 * then calls render(). build() creates the scaffold and body and immediately starts queryStatus(),
 * so it must run before anything else because body is lateinit. Network calls run inside App.bg,
 * and results come back through App.onUi before any fields or views change. From NOT_BOUND the
 * user opens the QR card via loadQr, and confirmBound moves to BOUND only when the server reports
 * the account as bound.
 */
package com.garvira.planner

import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 接入第三方（绑定微信）。
 *
 * 页面流程：
 *   进入 → 已登录账号 ID → 查询绑定状态
 *     - bound     → 「已接入 {displayName}」态（不再出二维码）
 *     - not bound → 「尚未关联账号」+ 「去绑定」按钮
 *   点「去绑定」→ 获取二维码图片并渲染到 ImageView
 *   用户确认 →「我已完成绑定」→ 再查绑定状态：bound → 变已绑定态；未绑定 → 留在二维码
 *
 * 请求发出后、数据回来前，用 [LoadingSpinner] 显示加载态。
 */
class BindPage(private val act: MainActivity) {

    /**
     * The activity itself serves as the context for every view and resource lookup.
     */
    private val ctx: Context = act

    private var bound = false
    /**
     * Shown in the bound card as "已接入 {displayName}" and overwritten by each successful status
     * response.
     */
    private var displayName = "微信"

    /**
     * Only one phase is on screen at a time, and render maps each value to exactly one card.
     */
    private enum class Phase { QUERYING, NOT_BOUND, SHOW_QR, BOUND, ERROR }
    private var phase = Phase.QUERYING

    /**
     * Set before switching to ERROR; errorCard reads it at render time, so it must be assigned
     * before render() runs.
     */
    private var errorMsg = ""

    private lateinit var body: LinearLayout
    /**
     * render() nulls qrImage and qrStatus, and only qrCard sets them, so they are non-null only
     * while the last card built is the QR card.
     */
    private var qrImage: ImageView? = null
    /**
     * render() does not clear this field, so it keeps pointing at the spinner of the most recently
     * built QR card.
     */
    private var qrSpinner: LoadingSpinner? = null
    private var qrStatus: TextView? = null

    /**
     * Builds and mounts the scaffold, adds body to its content with a 4f gap, and starts the first
     * status query before returning the root. The header's back action closes the overlay through
     * the activity.
     */
    fun build(): View {
        val ps = PageScaffold(ctx)
        ps.header("接入第三方", "扫码关联账号，多设备同步数据", { act.closeOverlay() })
        ps.mount()
        val c = ps.content
        body = col(ctx).also { c.push(it, 4F) }
        queryStatus()
        return ps.root
    }

    // ------------------------------------------------------------------
    // 首屏：进入时查询绑定状态
    // ------------------------------------------------------------------

    private fun queryStatus() {
        // Without a login there is no user id to query, so the page goes straight to ERROR and no
        // request is sent.
        if (!Account.isLoggedIn()) {
            errorMsg = "请先登录账号，再接入第三方"
            phase = Phase.ERROR
            render()
            return
        }
        // The querying card is drawn first so a spinner shows while the request is in flight.
        phase = Phase.QUERYING
        render()

        App.bg {
            try {
                val status = AuthApi.checkBindStatus(Account.userId())
                // Fields and views change only inside App.onUi, never in the App.bg block itself.
                App.onUi {
                    bound = status.bound
                    displayName = status.displayName
                    if (status.bound) {
                        // A bound result is also written to Account through markWechatBound(true),
                        // while the not-bound branch leaves Account unchanged.
                        Account.markWechatBound(true)
                        phase = Phase.BOUND
                    } else {
                        phase = Phase.NOT_BOUND
                    }
                    render()
                }
            } catch (e: AuthApi.AuthException) {
                App.onUi {
                    // A null exception message falls back to "查询失败" before it goes through
                    // friendlyBindError.
                    errorMsg = AuthApi.friendlyBindError(e.message ?: "查询失败")
                    phase = Phase.ERROR
                    render()
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // 渲染
    // ------------------------------------------------------------------

    private fun render() {
        // Each render rebuilds the body from scratch. It drops the previous card's views and
        // clears the QR references before the new card may set them again.
        body.removeAllViews()
        qrImage = null
        qrStatus = null

        when (phase) {
            Phase.QUERYING -> queryingCard().also { body.push(it, 0f) }
            Phase.NOT_BOUND -> notBoundCard().also { body.push(it, 0f) }
            Phase.SHOW_QR -> qrCard().also { body.push(it, 0f) }
            Phase.BOUND -> boundCard().also { body.push(it, 0f) }
            Phase.ERROR -> errorCard().also { body.push(it, 0f) }
        }
    }

    /**
     * Builds a horizontal spinner-plus-message row for the querying card, with a 26dp square
     * spinner in the primary color and the message indented 12dp after it.
     */
    private fun spinnerRow(msg: String): View = row(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(LoadingSpinner(ctx).apply {
            // Width 0 with weight 1 lets the text take the rest of the row.
            layoutParams = v(ctx, Dp.dp(ctx, 26f), Dp.dp(ctx, 26f))
            color = Res.color(ctx, R.color.primary)
        })
        addView(tv(ctx, msg, 13.5f, Res.color(ctx, R.color.ink_soft)).apply {
            setPadding(Dp.dp(ctx, 12f), 0, 0, 0)
        }, v(ctx, 0, WRAP_CONTENT, 1f))
    }

    /**
     * The querying card shows an emoji, a bold title and a spinner row, and the text column takes
     * the remaining width through weight 1.
     */
    private fun queryingCard() = card(ctx, 18f, 22f).apply {
        push(row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, "🔗", 30f, Res.color(ctx, R.color.ink)))
            addView(col(ctx).apply {
                addView(tv(ctx, "正在查询绑定状态…", 16f, Res.color(ctx, R.color.ink), true))
                spinnerRow("正在连接后台，请稍候").apply {
                    setPadding(0, Dp.dp(ctx, 8f), 0, 0)
                }.also { addView(it, v(ctx, MATCH_PARENT, WRAP_CONTENT).apply { leftMargin = Dp.dp(ctx, 12f) }) }
            }, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 12f) })
        }, 0f)
    }

    private fun notBoundCard() = card(ctx, 18f, 22f).apply {
        background = Bg.gradVertical(Res.color(ctx, R.color.mist), Res.color(ctx, R.color.card), 22f, ctx = ctx)
        push(row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, "🔗", 32f, Res.color(ctx, R.color.ink)))
            addView(col(ctx).apply {
                addView(tv(ctx, "尚未关联账号", 16f, Res.color(ctx, R.color.ink), true))
                addView(tv(ctx, "扫码关联后可在多台设备间同步", 12f, Res.color(ctx, R.color.ink_soft)).apply {
                    setPadding(0, Dp.dp(ctx, 4f), 0, 0)
                })
            }, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 12f) })
        }, 0f)
        // This button is the only way from NOT_BOUND into the QR phase; loadQr re-renders the body
        // with the QR card.
        push(button(ctx, "去绑定", BtnVariant.PRIMARY, BtnSize.LG, full = true) { loadQr() }, 16f)
        push(tv(ctx, "点「去绑定」生成二维码，用微信扫一扫即可", 11f,
            Res.color(ctx, R.color.muted_foreground)).apply {
            gravity = Gravity.CENTER
        }, 8f)
    }

    private fun qrCard() = card(ctx, 18f, 22f).apply {
        push(cardHead(ctx, "扫码绑定", "用微信扫一扫，并在微信里确认"), 0f)

        // 二维码容器：图片 / 加载占位
        val qrSize = Dp.dp(ctx, 220f)
        // The image starts as a placeholder at 60% alpha over a muted rounded background. loadQr
        // raises it to full alpha once it gets a response, whether or not the bytes decode.
        val qrImg = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = Bg.round(Res.color(ctx, R.color.muted), 16f, ctx = ctx)
            layoutParams = v(ctx, qrSize, qrSize)
            alpha = 0.6f
        }
        // Stored so that loadQr can set the bitmap after the fetch finishes in the background.
        qrImage = qrImg
        push(row(ctx).apply { gravity = Gravity.CENTER }.also { it.addView(qrImg) }, 14F)

        // 加载中：转圈 + 文案
        val status = tv(ctx, "正在生成二维码…", 12f, Res.color(ctx, R.color.ink_soft)).apply {
            gravity = Gravity.CENTER
        }
        qrStatus = status
        qrSpinner = LoadingSpinner(ctx).apply {
            layoutParams = v(ctx, Dp.dp(ctx, 22f), Dp.dp(ctx, 22f))
            color = Res.color(ctx, R.color.primary)
        }
        push(row(ctx).apply {
            gravity = Gravity.CENTER
            addView(qrSpinner!!)
            addView(status)
        }, 10F)

        // 确认按钮（全宽）
        push(button(ctx, "✅ 我已完成绑定", BtnVariant.PRIMARY, BtnSize.LG, full = true) {
            confirmBound()
        }, 14F)
        // 重新获取二维码（兜底）
        push(button(ctx, "重新获取二维码", BtnVariant.SOFT, BtnSize.MD, full = true) {
            loadQr()
        }, 10F)
    }

    private fun boundCard() = card(ctx, 18f, 22f).apply {
        background = Bg.gradVertical(Res.color(ctx, R.color.mist), Res.color(ctx, R.color.card), 22f, ctx = ctx)
        push(row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, "✅", 32f, Res.color(ctx, R.color.leaf_deep), true))
            addView(col(ctx).apply {
                addView(tv(ctx, "已接入 $displayName", 16f, Res.color(ctx, R.color.ink), true))
                addView(tv(ctx, "账号已关联，可在多台设备间同步", 12f,
                    Res.color(ctx, R.color.ink_soft)).apply { setPadding(0, Dp.dp(ctx, 4f), 0, 0) })
            }, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 10f) })
        }, 0f)
        // Goes through queryStatus, so the page passes through QUERYING again before it shows the
        // result.
        push(button(ctx, "刷新状态", BtnVariant.SOFT, BtnSize.MD, full = true) {
            queryStatus()
        }, 16f)
    }

    private fun errorCard() = card(ctx, 18f, 22f).apply {
        push(row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(tv(ctx, "⚠️", 30f, Res.color(ctx, R.color.destructive)))
            addView(col(ctx).apply {
                addView(tv(ctx, "查询失败", 16f, Res.color(ctx, R.color.ink), true))
                addView(tv(ctx, errorMsg, 12f, Res.color(ctx, R.color.ink_soft)).apply {
                    setPadding(0, Dp.dp(ctx, 4f), 0, 0)
                    setLineSpacing(Dp.dp(ctx, 3f).toFloat(), 1f)
                })
            }, v(ctx, 0, WRAP_CONTENT, 1f).apply { leftMargin = Dp.dp(ctx, 12f) })
        }, 0f)
        push(button(ctx, "重新查询", BtnVariant.SOFT, BtnSize.MD, full = true) {
            queryStatus()
        }, 16f)
    }

    // ------------------------------------------------------------------
    // 获取二维码（页面加载态 → 二维码）
    // ------------------------------------------------------------------

    private fun loadQr() {
        // Rendering first builds the QR card, which assigns qrImage and qrStatus. The two guards
        // below return only if that did not happen.
        phase = Phase.SHOW_QR
        render()

        // Local copies let the callback write to the views of this render even if render() later
        // clears the fields.
        val img = qrImage ?: return
        val st = qrStatus ?: return
        st.text = "正在生成二维码…"
        qrSpinner?.visibility = View.VISIBLE

        App.bg {
            try {
                // A token is obtained first, and then it is sent with the user id to fetch the QR
                // image bytes.
                val token = AuthApi.ensureAppToken()
                val uid = Account.userId()
                val bytes = AuthApi.bindQrcode(token, uid)
                // decodeByteArray returns null when the bytes are not a decodable image. In that
                // case the else branch shows a retry hint instead of a picture.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                App.onUi {
                    if (bmp != null) {
                        img.setImageBitmap(bmp)
                        img.alpha = 1f
                        st.text = "用微信扫一扫，确认后回来点下方按钮"
                    } else {
                        img.alpha = 1f
                        st.text = "二维码解析失败，点「重新获取」再试"
                    }
                    // The spinner is hidden in both branches once a response has been handled.
                    qrSpinner?.visibility = View.GONE
                }
            } catch (e: AuthApi.AuthException) {
                App.onUi {
                    st.text = AuthApi.friendlyQrError(e.message ?: "生成失败")
                    qrSpinner?.visibility = View.GONE
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // 确认绑定：再次查询绑定状态
    // ------------------------------------------------------------------

    private fun confirmBound() {
        // Unlike loadQr, this does not re-render. It updates the existing QR card's status line
        // and spinner in place, so st is null if no QR card has been built since the last render.
        val st = qrStatus
        st?.text = "正在查询绑定结果…"
        qrSpinner?.visibility = View.VISIBLE

        // When logged out, only a toast appears and no request is sent; the status text and
        // spinner set above stay as they are.
        if (!Account.isLoggedIn()) {
            toastOnce(ctx, "请先登录账号")
            return
        }

        App.bg {
            try {
                val status = AuthApi.checkBindStatus(Account.userId())
                App.onUi {
                    qrSpinner?.visibility = View.GONE
                    // Only a bound result re-renders, and the bound card then replaces the QR card
                    // while a toast names the linked account.
                    if (status.bound) {
                        bound = true
                        displayName = status.displayName
                        Account.markWechatBound(true)
                        phase = Phase.BOUND
                        render()
                        toastOnce(ctx, "绑定成功 🎉 已接入 ${status.displayName}")
                    } else {
                        // 没绑上 → 留在二维码态，提示用户确认后再试
                        st?.text = "还没检测到绑定，请在微信里确认后再点一次"
                        toastOnce(ctx, "暂未查询到绑定，请先在微信里完成确认")
                    }
                }
            } catch (e: AuthApi.AuthException) {
                App.onUi {
                    qrSpinner?.visibility = View.GONE
                    // The same friendly message goes to both the status line and a toast.
                    st?.text = AuthApi.friendlyBindError(e.message ?: "查询失败")
                    toastOnce(ctx, AuthApi.friendlyBindError(e.message ?: "查询失败"))
                }
            }
        }
    }
}
