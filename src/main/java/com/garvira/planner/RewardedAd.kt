/*
 * Gates a feature behind a rewarded video, and lets the caller through at once when ads are off,
 * ad-free is active, or an ad was already watched today. The day of the last reward is kept as a
 * string in SharedPreferences and compared with todayISO(). Otherwise show() initialises the ad
 * SDK and loads the video. Its callbacks record the day, log stats and report whether the reward
 * was earned.
 */
package com.garvira.planner

import android.app.Activity
import android.content.Context

/**
 * 激励视频解锁：看完一次，当天之内再解锁不用再看（「今天的解锁权益全天有效」）。
 * 广告关闭或免广告生效时直接放行。
 */
object RewardedAd {
    private const val FILE = "garvira-rewarded"
    private const val K_DAY = "rewardDay"

    private fun sp() = App.ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A missing record or any other stored day counts as not watched, so the free pass resets when
     * todayISO() changes.
     */
    private fun watchedToday() = sp().getString(K_DAY, null) == todayISO()

    /**
     * @param bypassFrequency true 时即使今天看过也要再看一次
     * @param bypassAdFree true 时免广告也要看
     * @param onReward 获得奖励（或直接放行）时调用
     * @param onResult 结束时调用，rewarded=是否解锁
     */
    fun show(act: Activity, bypassFrequency: Boolean, bypassAdFree: Boolean, onReward: () -> Unit, onResult: (Boolean) -> Unit) {
        // Any one of the three conditions lets the caller through. onReward runs before
        // onResult(true), the same order as a real reward.
        if (!RemoteConfig.adsEnabled() || (!bypassAdFree && AdFree.isActive) || (!bypassFrequency && watchedToday())) {
            onReward(); onResult(true)
            return
        }
        try {
            PangleAd.ensureInit(act)
            // The day is recorded only inside onReward, so closing early does not grant the rest
            // of the day. A load error or a thrown exception reports false without calling
            // onReward.
            PangleAd.loadAndShowAsync(act,
                onReward = {
                    sp().edit().putString(K_DAY, todayISO()).apply()
                    Stats.event(Stats.Event.AD_DONE)
                    onReward()
                },
                onClosed = { rewarded ->
                    if (!rewarded) Stats.event(Stats.Event.AD_SKIP)
                    onResult(rewarded)
                },
                onError = { onResult(false) })
        } catch (e: Exception) {
            onResult(false)
        }
    }
}
