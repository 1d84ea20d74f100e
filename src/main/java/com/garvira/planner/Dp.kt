/*
 * Converts dp and sp to pixels using the context's display metrics; dp truncates to an Int, while
 * sp keeps the Float.
 */
package com.garvira.planner

import android.content.Context
import android.util.TypedValue

/** dp/sp -> px */
object Dp {
    fun dp(ctx: Context, v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics).toInt()
    fun sp(ctx: Context, v: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, ctx.resources.displayMetrics)
}
