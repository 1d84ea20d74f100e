/*
 * Draws a rounded square filled with a diagonal gradient, a translucent highlight band near the
 * top, and five white circles laid out like a die face. The gradient is rebuilt in onSizeChanged
 * to span the current width and height, and onDraw applies it to the body paint; until the first
 * size change it is null and the body is drawn without a shader.
 */
package com.garvira.planner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/**
 * 绿色渐变圆角正方形 + 白色五点骰子面。
 */
class DiceIconView(ctx: Context) : View(ctx) {
    private val pBody = Paint(Paint.ANTI_ALIAS_FLAG)
    private var grad: LinearGradient? = null
    private val pPip = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    /**
     * Alpha 55 out of 255 keeps the highlight mostly transparent over the gradient.
     */
    private val pHi  = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; alpha = 55 }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        grad = LinearGradient(
            0f, 0f, w.toFloat(), h.toFloat(),
            Color.parseColor("#3CDB82"),  // 渐变亮端
            Color.parseColor("#1F8A4C"),  // 渐变深端
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val w = width.toFloat(); val h = height.toFloat()
        val r = Dp.dp(context, 18f).toFloat()
        // 主体
        pBody.shader = grad
        c.drawRoundRect(RectF(0f, 0f, w, h), r, r, pBody)
        // 顶部高光
        val hi = RectF(w * 0.12f, h * 0.08f, w * 0.88f, h * 0.4f)
        c.drawRoundRect(hi, r * 0.5f, r * 0.5f, pHi)
        // 骰子五点
        val pr = w * 0.15f
        val inset = w * 0.28f
        // 中心 + 四角
        val pts = listOf(
            inset to inset,
            (w - inset) to inset,
            (w / 2f) to (h / 2f),
            inset to (h - inset),
            (w - inset) to (h - inset)
        )
        pts.forEach { (px, py) -> c.drawCircle(px, py, pr, pPip) }
    }
}
