/*
 * Draws one of five stroke-only navigation icons on a custom View, picked by the kind string given
 * at construction, and any unknown kind falls back to the person icon. onDraw centres a 24×24 grid
 * in the view and scales it to the shorter side. Every draw helper therefore works in grid units,
 * and the shared Paint's stroke width scales with the grid. Setting active switches the stroke to
 * green and triggers a redraw.
 */
package com.garvira.planner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min

// ═══════════════════════════════════════════════════════════════════════════
//  底部导航图标：在 24×24 坐标系里用描边画出，选中时变绿
// ═══════════════════════════════════════════════════════════════════════════
internal class TabIcon(ctx: Context, private val kind: String) : View(ctx) {
    var active = false
        set(v) { field = v; invalidate() }
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The width is in units of the 24-unit grid; the canvas.scale in onDraw turns it into pixels.
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        p.color = if (active) Color.parseColor("#2ECC71") else Color.parseColor("#676E66")
        // The scale comes from the shorter side. For example, a 60×48 view gives s = 2, and the
        // translate adds (60 − 48) / 2 = 6 px of left margin to centre the 48 px icon.
        val s = min(width, height) / 24f
        // save and restore bracket the translate and scale so they do not carry over into later
        // drawing on this canvas.
        canvas.save()
        canvas.translate((width - 24 * s) / 2f, (height - 24 * s) / 2f)
        canvas.scale(s, s)
        when (kind) {
            "plan" -> drawPlan(canvas)
            "recipes" -> drawBook(canvas)
            "inventory" -> drawJar(canvas)
            "shopping" -> drawBasket(canvas)
            else -> drawUser(canvas)
        }
        canvas.restore()
    }

    // 日历：外框 + 表头横线 + 两个挂环
    private fun drawPlan(c: Canvas) {
        c.drawRoundRect(RectF(3.5f, 5f, 20.5f, 20.5f), 3f, 3f, p)
        c.drawLine(3.5f, 9.5f, 20.5f, 9.5f, p)
        // The two short vertical strokes run from y = 3 to 6.5, crossing the frame's top edge at y
        // = 5 to form the hanging rings.
        c.drawLine(8f, 3f, 8f, 6.5f, p)
        c.drawLine(16f, 3f, 16f, 6.5f, p)
    }

    // 翻开的书：左右两页 + 中脊
    private fun drawBook(c: Canvas) {
        // The outline starts at the spine top (12, 6.5), traces the left page and then the right,
        // and ends back at the same point.
        val outline = Path().apply {
            moveTo(12f, 6.5f)
            cubicTo(9f, 4.5f, 6f, 4.2f, 4f, 4.6f)
            lineTo(4f, 18.4f)
            cubicTo(6f, 18f, 9f, 18.4f, 12f, 20f)
            cubicTo(15f, 18.4f, 18f, 18f, 20f, 18.4f)
            lineTo(20f, 4.6f)
            cubicTo(18f, 4.2f, 15f, 4.5f, 12f, 6.5f)
            close()
        }
        c.drawPath(outline, p)
        c.drawLine(12f, 6.5f, 12f, 20f, p)
    }

    // 库存=罐子：罐口盖 + 罐身 + 标签线
    private fun drawJar(c: Canvas) {
        c.drawLine(8f, 3.2f, 16f, 3.2f, p)         // 罐盖
        c.drawLine(9f, 3.2f, 9f, 5.4f, p)
        c.drawLine(15f, 3.2f, 15f, 5.4f, p)
        c.drawRoundRect(RectF(6.4f, 6.4f, 17.6f, 20.6f), 3.4f, 3.4f, p)
        c.drawLine(6.4f, 15f, 17.6f, 15f, p)        // 标签腰线
    }

    // 采购=菜篮：提梁弧 + 篮身 + 三根竖条
    private fun drawBasket(c: Canvas) {
        c.drawRoundRect(RectF(3.6f, 9f, 20.4f, 19.6f), 2.6f, 2.6f, p)
        // The handle is an open path. With the STROKE style it is only outlined, rising from the
        // basket's top edge at y = 9.
        val handle = Path().apply {
            moveTo(8f, 9f)
            cubicTo(8f, 4.6f, 16f, 4.6f, 16f, 9f)
        }
        c.drawPath(handle, p)
        c.drawLine(8.6f, 12.4f, 8.6f, 16.6f, p)
        c.drawLine(12f, 12.4f, 12f, 16.6f, p)
        c.drawLine(15.4f, 12.4f, 15.4f, 16.6f, p)
    }

    // 我的=人物：头 + 肩
    private fun drawUser(c: Canvas) {
        c.drawCircle(12f, 8.4f, 3.7f, p)
        val shoulders = Path().apply {
            moveTo(4.8f, 20.4f)
            cubicTo(4.8f, 16.4f, 8f, 14.2f, 12f, 14.2f)
            cubicTo(16f, 14.2f, 19.2f, 16.4f, 19.2f, 20.4f)
        }
        c.drawPath(shoulders, p)
    }
}
