// Stand-in for the Pangle ad SDK (not on Maven Central), written for this project's own code only:
// init and start succeed, a rewarded ad "plays" at once and rewards, a banner is a plain view that
// says it is an ad. No ads are fetched or shown, nothing is collected.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot

class TTAdConfig private constructor(val appId: String) {
    class Builder {
        private var appId = ""
        fun appId(id: String) = apply { appId = id }
        fun appName(name: String) = this
        fun useMediation(on: Boolean) = this
        fun debug(on: Boolean) = this
        fun build() = TTAdConfig(appId)
    }
}

class AdSlot private constructor(val codeId: String) {
    class Builder {
        private var codeId = ""
        fun setCodeId(id: String) = apply { codeId = id }
        fun setOrientation(o: Int) = this
        fun setRewardName(name: String) = this
        fun setRewardAmount(n: Int) = this
        fun setMediationAdSlot(slot: MediationAdSlot) = this
        fun setExpressViewAcceptedSize(w: Float, h: Float) = this
        fun setAdCount(n: Int) = this
        fun build() = AdSlot(codeId)
    }
}

object TTAdSdk {
    interface Callback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    private var ready = false

    @JvmStatic fun init(ctx: Context, config: TTAdConfig) { ready = config.appId.isNotBlank() }

    @JvmStatic fun start(cb: Callback) { if (ready) cb.success() else cb.fail(4000, "init 未完成") }

    @JvmStatic fun getAdManager(): TTAdManager = TTAdManager()
}

class TTAdManager {
    fun createAdNative(ctx: Context): TTAdNative? = TTAdNative(ctx)
}

class TTAdNative(private val ctx: Context) {
    interface RewardVideoAdListener {
        fun onError(code: Int, message: String?)
        fun onRewardVideoAdLoad(ad: TTRewardVideoAd?)
        fun onRewardVideoCached(ad: TTRewardVideoAd?)
        fun onRewardVideoCached()
    }

    interface NativeExpressAdListener {
        fun onError(code: Int, message: String?)
        fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?)
    }

    fun loadRewardVideoAd(slot: AdSlot, l: RewardVideoAdListener) { l.onRewardVideoAdLoad(TTRewardVideoAd()) }

    fun loadBannerExpressAd(slot: AdSlot, l: NativeExpressAdListener) { l.onNativeExpressAdLoad(mutableListOf(TTNativeExpressAd(ctx))) }
}

class TTRewardVideoAd {
    interface RewardAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onVideoError()
        fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?)
        fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?)
        fun onSkippedVideo()
    }

    private var listener: RewardAdInteractionListener? = null

    fun setRewardAdInteractionListener(l: RewardAdInteractionListener) { listener = l }

    /** "Plays" at once: shown, watched to the end, reward verified, closed. */
    fun showRewardVideoAd(activity: Activity) {
        val l = listener ?: return
        l.onAdShow(); l.onVideoComplete(); l.onRewardVerify(true, 1, null, 0, null); l.onAdClose()
    }
}

class TTNativeExpressAd(ctx: Context) {
    /** A plain view that says it is an ad. */
    val expressAdView: View = TextView(ctx).apply {
        text = "广告（示例横幅）"; gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY); setBackgroundColor(Color.parseColor("#FFF3D6"))
        setPadding(0, 24, 0, 24)
    }

    fun render() {}

    fun destroy() {}
}
