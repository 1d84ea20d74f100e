/*
 * Holds in memory the moment ad-free time ends, and derives from the current clock whether it is
 * active and how much time is left.
 */
package com.garvira.planner

import java.util.concurrent.atomic.AtomicReference

/**
 * 免广告是否生效。内存状态，由服务端返回更新；freeUntilMs 是免广告到期时间（毫秒）。
 */
object AdFree {
  private val freeUntilMs = AtomicReference(0L)
  val isActive: Boolean get() = System.currentTimeMillis() < freeUntilMs.get()

  fun updateFromServer(freeUntilEpochSec: Long) {
    // Server seconds become milliseconds; a negative value becomes 0, which reads as inactive.
    freeUntilMs.set((freeUntilEpochSec * 1000L).coerceAtLeast(0L))
  }

  /** 供会员页展示「还剩 X 天 / X 小时」 */
  fun remainingText(): String {
    val remainingMs = remainingMs()
    if (remainingMs <= 0L) return ""
    val days = (remainingMs / 86_400_000L).toInt()
    val hours = ((remainingMs % 86_400_000L) / 3_600_000L).toInt()
    return if (days > 0) "还剩 $days 天" else "还剩 $hours 小时"
  }

  fun remainingMs(): Long = (freeUntilMs.get() - System.currentTimeMillis()).coerceAtLeast(0L)
}
