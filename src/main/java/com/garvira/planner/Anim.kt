/*
 * Plays short property animations on views. Entrance effects go through playWhenReady, which runs
 * them only once the view is attached, has a window token and is visible, retrying on later frames
 * via post. Press feedback instead installs a touch listener that scales the view down on press
 * and back on release or cancel.
 */
package com.garvira.planner

import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator

/** 动画反馈：按下缩放、进入上浮、列表错峰 */
object Anim {
  private val ease = DecelerateInterpolator()

  /**
   * 动画时机 guard：view 未 attach、没有 window token 或不可见时不播放。
   */
  private fun canAnimate(v: View): Boolean =
    v.isAttachedToWindow && v.windowToken != null && v.visibility == View.VISIBLE

  /**
   * 启动安全包装：条件不满足时通过 post 重试，默认最多 3 次。
   */
  private fun playWhenReady(v: View, retry: Int = 3, block: () -> Unit) {
    // Once retries run out the block never runs, so the view keeps its current look.
    if (canAnimate(v)) block()
    else if (retry > 0) v.post { playWhenReady(v, retry - 1, block) }
  }

  fun press(target: View, scale: Float = 0.96f) {
    target.setOnTouchListener { v, e ->
      when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> v.animate().scaleX(scale).scaleY(scale).setDuration(90).setInterpolator(ease).start()
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(150).setInterpolator(ease).start()
      }
      // Returning false leaves the event unconsumed, so click handling still runs.
      false
    }
  }

  fun enterUp(target: View, delayMs: Long = 0) {
    playWhenReady(target) {
      // The start state is set inside the ready block, so a view that never animates is not left
      // invisible.
      target.alpha = 0f; target.translationY = Dp.dp(target.context, 14f).toFloat()
      target.animate().alpha(1f).translationY(0f).setStartDelay(delayMs).setDuration(260).setInterpolator(ease).start()
    }
  }

  /** 列表错峰：前几项依次延迟进入 */
  fun staggerEnter(targets: List<View>, stepMs: Long = 40, maxItems: Int = 8) {
    // The fourth view (i = 3) waits 3 × 40 = 120 ms; views past maxItems are not animated.
    targets.take(maxItems).forEachIndexed { i, v -> enterUp(v, delayMs = i * stepMs) }
  }

  fun slideIn(target: View) {
    playWhenReady(target) {
      target.alpha = 0f; target.translationX = Dp.dp(target.context, 22f).toFloat()
      target.animate().alpha(1f).translationX(0f).setDuration(220).setInterpolator(ease).start()
    }
  }

  fun tabSwitch(target: View) {
    playWhenReady(target) {
      target.alpha = 0f; target.translationY = Dp.dp(target.context, 8f).toFloat()
      target.animate().alpha(1f).translationY(0f).setDuration(180).setInterpolator(ease).start()
    }
  }

  /** 弹出动画：从 0.82 倍缩放回原大小 */
  fun pop(target: View) {
    // Stops any running animation before the new one waits for the view to be ready.
    target.animate().cancel()  // 取消该 view 进行中的动画
    playWhenReady(target) {
      target.scaleX = 0.82f; target.scaleY = 0.82f
      target.animate().scaleX(1f).scaleY(1f).setDuration(220).setInterpolator(ease).start()
    }
  }

  /** 行内闪动：透明度从 0.35 淡回不透明 */
  fun flash(target: View) {
    playWhenReady(target) {
      target.alpha = 0.35f
      target.animate().alpha(1f).setDuration(280).setInterpolator(ease).start()
    }
  }
}
