/*
 * Draws a spinning progress ring: a pale full circle under a 280° arc whose start angle follows a
 * looping animator. The animator starts on construction and again on attach if it is not running,
 * and it is cancelled on detach. Each update stores the angle and requests a redraw only while the
 * view is attached.
 */
package com.garvira.planner

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * 自定义加载态 spinner：浅色底圈 + 280° 主色弧线，每 0.9s 转一整圈。
 * 不持有 Drawable 资源，直接 invalidate。
 */
class LoadingSpinner(ctx: Context) : View(ctx) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private var angle = 0f
    private val anim = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 900L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { a ->
            angle = a.animatedValue as Float
            // The animator already runs from init, before the view has a window, so redraws are
            // requested only while attached.
            if (isAttachedToWindow) invalidate()
        }
    }
    /**
     * onDraw sets the paint's colour to the track colour and then back to this field on every
     * frame, so this stored value decides the arc's colour.
     */
    var color: Int = 0xFF2ECC71.toInt()
        set(v) { field = v; paint.color = v }

    init { paint.color = color; anim.start() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!anim.isRunning) anim.start()
    }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val w = width.toFloat(); val h = height.toFloat()
        val strokeW = Dp.dp(context, 3f).toFloat()
        paint.strokeWidth = strokeW
        // The stroke is centred on the circle, so subtracting a full stroke width keeps it inside
        // the bounds; a 48 px view with a 6 px stroke gives r = 18.
        val r = minOf(w, h) / 2f - strokeW
        val cx = w / 2f; val cy = h / 2f
        // track
        paint.color = 0xFFE6EAE3.toInt()
        c.drawCircle(cx, cy, r, paint)
        // 主弧：从 angle 起顺时针扫 280°
        paint.color = color
        val rect = RectF(cx - r, cy - r, cx + r, cy + r)
        // Angles are in degrees clockwise from three o'clock, and useCenter false draws only the
        // stroked arc.
        c.drawArc(rect, angle, 280f, false, paint)
    }
}
