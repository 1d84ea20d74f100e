/*
 * Two custom views draw fill amounts with a single Paint each. FillSliderView places each entry of
 * FILL_LEVELS at an evenly spaced x on a track, with index 0 at the right end. It converts a touch
 * x back to the nearest level and reports drag changes and the final release through separate
 * callbacks. FillBarView draws a rounded bar whose length is a clamped ratio of the width.
 */
package com.garvira.planner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

/**
 * 余量滑块：FILL_LEVELS 五档排在一条轨道上，左端已经用完、右端满的。
 * 拖动时回报手指下的档位（setOnDragging），松手才提交（setOnLevelChanged）。
 */
class FillSliderView(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var level = "full"
    private var trackPx = Dp.dp(ctx, 12f).toFloat()
    private var ticks = false
    private var filledColor = 0
    private var ringColor = 0
    private var trackColor = 0
    private var onDragging: ((String) -> Unit)? = null
    private var onLevelChanged: ((String) -> Unit)? = null

    fun bind(l: String) { level = l; invalidate() }
    fun setTrackDp(dp: Float) { trackPx = Dp.dp(context, dp).toFloat(); invalidate() }
    fun setShowTicks(on: Boolean) { ticks = on; invalidate() }
    fun setFilledColor(c: Int) { filledColor = c; invalidate() }
    fun setKnobRingColor(c: Int) { ringColor = c; invalidate() }
    fun setTrackColor(c: Int) { trackColor = c; invalidate() }
    fun setOnDragging(f: (String) -> Unit) { onDragging = f }
    fun setOnLevelChanged(f: (String) -> Unit) { onLevelChanged = f }

    /**
     * The knob radius is half the view height, and the track is inset by that radius on both sides
     * so the knob stays inside the view.
     */
    private val knobR get() = height / 2f
    private val steps get() = FILL_LEVELS.size - 1

    /** 档位 → 轨道上的 x：empty 在最左，full 在最右 */
    private fun xOf(l: String): Float {
        // An unknown level counts as index 0 and is drawn at the right end. With five levels,
        // width 200 and height 40, the usable width is 160: index 0 maps to x 180 and index 4 maps
        // to x 20.
        val pos = steps - FILL_LEVELS.indexOf(l).coerceAtLeast(0)
        return knobR + (width - 2 * knobR) * pos / steps
    }

    private fun levelAt(x: Float): String {
        val usable = (width - 2 * knobR).coerceAtLeast(1f)
        // Inverse of xOf, rounded to the nearest step and clamped. With the sizes above, x 110
        // gives pos round(90/160*4) = 2, which is the middle level.
        val pos = ((x - knobR) / usable * steps).roundToInt().coerceIn(0, steps)
        return FILL_LEVELS[steps - pos]
    }

    override fun onDraw(c: Canvas) {
        val cy = height / 2f
        val top = cy - trackPx / 2; val bottom = cy + trackPx / 2
        paint.color = trackColor
        c.drawRoundRect(RectF(knobR, top, width - knobR, bottom), trackPx / 2, trackPx / 2, paint)
        val x = xOf(level)
        paint.color = filledColor
        c.drawRoundRect(RectF(knobR, top, x, bottom), trackPx / 2, trackPx / 2, paint)
        if (ticks) {
            paint.color = ringColor
            FILL_LEVELS.forEach { c.drawCircle(xOf(it), cy, trackPx / 6, paint) }
        }
        paint.color = ringColor
        c.drawCircle(x, cy, knobR, paint)
        paint.color = Res.color(context, R.color.card)
        c.drawCircle(x, cy, knobR * 0.6f, paint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val l = levelAt(e.x)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Stops scrolling parents from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                if (l != level) { level = l; invalidate(); onDragging?.invoke(l) }
            }
            // Release commits even when the level did not change, so a plain tap also fires
            // onLevelChanged.
            MotionEvent.ACTION_UP -> { level = l; invalidate(); onLevelChanged?.invoke(l) }
        }
        return true
    }
}

/** 进度条：按比例画一段实色 */
class FillBarView(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var ratio = 0.0
    private var barColor = 0
    private var trackColor = 0

    fun setRatio(r: Double) { ratio = r.coerceIn(0.0, 1.0); invalidate() }
    fun setBarColor(c: Int) { barColor = c; invalidate() }
    fun setTrackColor(c: Int) { trackColor = c; invalidate() }

    override fun onDraw(c: Canvas) {
        val r = height / 2f
        paint.color = trackColor
        c.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), r, r, paint)
        paint.color = barColor
        c.drawRoundRect(RectF(0f, 0f, (width * ratio).toFloat(), height.toFloat()), r, r, paint)
    }
}
