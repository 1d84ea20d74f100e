package com.garvira.planner

import android.app.Activity
import android.content.Context

// SKELETON: replaced by the app-runtime owner (issue 5)
object RemoteConfig {
    fun refresh(cb: (Boolean) -> Unit) {}
    fun restoreLocal() {}
    fun adsEnabled(): Boolean = false
    fun noticeEnabled(): Boolean = false
}
fun showNotice(act: MainActivity) {}
object Notify {
    fun ensureChannel(ctx: Context) {}
    fun scheduleAll(ctx: Context) {}
    fun schedule(ctx: Context, r: MealReminder) {}
    fun cancel(ctx: Context, id: String) {}
    fun scheduleRestock(ctx: Context) {}
}
object CustomWeekStore {
    fun load(): List<Map<String, List<String>>>? = null
    fun hasSaved(): Boolean = false
    fun save(plan: List<Map<String, List<String>>>) {}
}
object RewardedAd {
    fun show(act: Activity, bypassFrequency: Boolean, bypassAdFree: Boolean, onReward: () -> Unit, onResult: (Boolean) -> Unit) {}
}
object StepSubmit {
    fun canSubmit(): Boolean = false
    fun computeTodayCount(store: Store): Int = 0
    fun submit(count: Int, done: (Int?) -> Unit) {}
}
fun showKitchenStat(act: MainActivity, kind: String) {}
