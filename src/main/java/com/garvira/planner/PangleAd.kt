/*
 * Wraps the ad SDK for rewarded video and a single banner behind one object, with volatile flags
 * tracking whether init has begun and whether start has succeeded. initIfAgreed builds the config
 * and starts the SDK. When start succeeds it preloads one rewarded ad into a single-slot pool.
 * loadAndShowAsync first tries to take that pooled ad if its orientation matches. Otherwise a
 * background thread waits for readiness, waits briefly for an in-flight preload, and finally
 * cold-loads through doLoad, posting play to the main thread. The loading flag keeps one rewarded
 * load in flight at a time, play refills the pool after the ad closes, and the banner keeps its
 * own cached ad and render flag.
 */
package com.garvira.planner

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 穿山甲（字节／巨量引擎）Android 原生 SDK 封装 —— 激励视频与横幅。
 */
object PangleAd {

    private const val MY_APP_ID = "YOUR_PANGLE_APP_ID"
    private const val MY_REWARDED_SLOT_ID = "YOUR_REWARDED_SLOT_ID"
    private const val MY_USE_MEDIATION = true

    private const val TEST_APP_ID = "YOUR_TEST_APP_ID"
    private const val TEST_REWARDED_SLOT_ID = "YOUR_TEST_REWARDED_SLOT_ID"

    private const val APP_NAME = "章鱼宝盒"

    private const val REWARD_NAME = "买菜花费记录"

    private const val REWARD_AMOUNT = 1

    /**
     * Because of ifBlank, each id falls back to its test value whenever the own value is blank, so
     * isConfigured only returns false when both the own and the test value are blank.
     */
    val APP_ID: String = MY_APP_ID.ifBlank { TEST_APP_ID }
    val REWARDED_SLOT_ID: String = MY_REWARDED_SLOT_ID.ifBlank { TEST_REWARDED_SLOT_ID }
    /**
     * Mediation is on exactly when an own rewarded slot id is set, and loadBanner uses this same
     * flag for the banner slot.
     */
    private val USE_MEDIATION: Boolean = MY_REWARDED_SLOT_ID.isNotBlank()

    /**
     * initialized becomes true as soon as init returns, before start reports back, while
     * sdkAvailable becomes true only in start's success callback; the pair separates not started,
     * starting and ready.
     */
    @Volatile var initialized: Boolean = false
        private set
    @Volatile var sdkAvailable: Boolean = false
        private set

    /**
     * Holds the text of the latest failure from init, start or a load; the cold path of
     * loadAndShowAsync passes it to onError when the SDK never becomes ready.
     */
    @Volatile var lastError: String? = null
        private set

    /**
     * True if either own id is blank; SDK_DEBUG copies this value, so debug output is on whenever
     * a test id may be in use.
     */
    val usingTestSlot: Boolean
        get() = MY_APP_ID.isBlank() || MY_REWARDED_SLOT_ID.isBlank()

    private val SDK_DEBUG: Boolean = usingTestSlot

    fun isConfigured(): Boolean = APP_ID.isNotBlank() && REWARDED_SLOT_ID.isNotBlank()

    // ---------- 预加载池（热启动） ----------

    /** 已预加载成功、待播的视频（silentLoad 缓存在这里，loadAndShowAsync 直接拿） */
    private var rewardVideoAd: TTRewardVideoAd? = null
    /** rewardVideoAd 当初按哪个方向加载的（避免横竖切换时用错配置） */
    private var rewardAdOrientation: Int = 0
    /** 防并发：正在加载中不重复请求 */
    private val loading = AtomicBoolean(false)

    /**
     * Does not check consent itself; ensureInit calls it only after Stats.agreedBefore(). The
     * early return makes repeated calls cheap while start is still pending.
     */
    fun initIfAgreed(activity: Activity) {
        if (initialized) return
        // An unconfigured build leaves both flags false, so a later loadAndShowAsync fails at once
        // with the not-initialized error.
        if (!isConfigured()) {
            sdkAvailable = false
            lastError = "穿山甲未配置 AppId/代码位"
            return
        }
        // init/start 整段包 try 兜底
        try {
            val config = TTAdConfig.Builder()
                .appId(APP_ID)
                .appName(APP_NAME)
                .useMediation(USE_MEDIATION)
                .debug(SDK_DEBUG)
                .build()
            // Only the application context is passed to init, although the start callback below
            // still captures the activity for preload.
            TTAdSdk.init(activity.applicationContext, config)
            // This is set before start() reports back; a start failure clears it again, so the next
            // ensureInit/initIfAgreed call tries init once more.
            initialized = true
            TTAdSdk.start(object : TTAdSdk.Callback {
                override fun success() {
                    sdkAvailable = true
                    lastError = null
                    // Preloading here fills the pool right after startup, so a later
                    // loadAndShowAsync with the portrait orientation can play without a network
                    // wait.
                    preload(activity)
                }

                override fun fail(code: Int, msg: String?) {
                    initialized = false
                    sdkAvailable = false
                    lastError = "start 失败 code=$code msg=$msg"
                }
            })
        } catch (e: Throwable) {
            // Any throw from the builder, init or start clears initialized, so a later ensureInit
            // or initIfAgreed retries from scratch.
            initialized = false
            sdkAvailable = false
            lastError = "初始化异常：${e.message}"
        }
    }

    /**
     * 懒初始化——仅在用户此前已同意时才 init。
     */
    fun ensureInit(activity: Activity) {
        if (initialized) return
        if (Stats.agreedBefore()) initIfAgreed(activity)  // 已同意 → 直接真初；未同意 → 什么都不干（懒初始化）
    }

    /**
     * 等 SDK 就绪（轮询 sdkAvailable），最多等 timeoutMs。
     */
    fun awaitReady(timeoutMs: Long = 6000): Boolean {
        // Blocks the calling thread, polling every 120 ms, so it belongs off the main thread;
        // loadAndShowAsync calls it only from its worker. With the default 6000 ms it polls about
        // 50 times.
        if (sdkAvailable) return true
        // If init never began, or start failed and cleared initialized, waiting cannot help, so it
        // returns false at once.
        if (!initialized) return false
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (sdkAvailable) return true
            try { Thread.sleep(120) } catch (_: InterruptedException) { break }
        }
        return sdkAvailable
    }

    // ---------- 预加载（silent load 入池） ----------

    /**
     * 预加载下一条激励广告到池（不回调、不展示），loadAndShowAsync 直接消费。
     * 条件：SDK 就绪 + 没正在加载 + 池里没有广告，否则直接返回
     */
    fun preload(activity: Activity) {
        if (!sdkAvailable) return                    // SDK 没就绪，跳过
        if (loading.get() || rewardVideoAd != null) return  // 加载中或池里已有广告，跳过
        doLoad(activity, silent = true, 1, {}, {})   // 预加载固定按竖屏方向
    }

    // ---------- 主入口：激励视频（push 式回调 · 含预加载池命中秒开） ----------

    fun loadAndShowAsync(
        activity: Activity,
        orientation: Int = 1,
        isCancelled: () -> Boolean = { false },
        onShown: () -> Unit = {},
        onReward: () -> Unit = {},
        onClosed: (rewarded: Boolean) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // Fails fast on the caller's thread, before any worker thread is started.
        if (!initialized) { onError("广告 SDK 未初始化（需先同意隐私政策）"); return }
        if (!isConfigured()) { onError("广告代码位未配置"); return }

        val main = Handler(Looper.getMainLooper())

        // ⭐ 池命中：预加载已成功 + 方向匹配 → 直接触发 play
        val warm = rewardVideoAd
        // takePooled re-checks under the lock, because warm was read without it and another call
        // may have taken the same ad in between.
        if (warm != null && rewardAdOrientation == orientation && takePooled(warm)) {
            // The pool is emptied (under the lock) before play so that a second call cannot show
            // the same ad object again.
            play(activity, warm, isCancelled, onShown, onReward, onClosed, onError)
            return
        }
        // 预缓存和本次方向不一致（用户横竖屏切换了）：丢弃旧缓存，回源冷加载
        rewardVideoAd = null

        // 冷路径：后台线程先等 SDK 就绪，再起加载，onLoaded → 主线程 play
        val t = Thread {
            // The cold path waits only while the SDK is still starting; if start has failed,
            // awaitReady returns false at once and onError receives the message that fail stored.
            if (!sdkAvailable) {
                if (!awaitReady(6000)) {
                    main.post {
                        onError(lastError ?: "广告 SDK 尚未就绪，请稍后重试")
                    }
                    return@Thread
                }
            }
            // 冷加载前再查一次——可能期间有预加载补位成功；loading 正在拉则等一会（防并发多加载）
            var warm2 = rewardVideoAd
            // A pooled ad of the other orientation is ignored here but stays in the pool.
            if (warm2 != null && rewardAdOrientation != orientation) { warm2 = null }
            if (warm2 == null && loading.get()) {
                // 正在拉预加载，最多等 6s，没等到再冷加载
                val waitEnd = System.currentTimeMillis() + 6_000
                // Polls every 80 ms for up to 6 s and stops as soon as a matching ad lands or the
                // preload finishes; a failed preload clears loading and so ends the wait early.
                while (warm2 == null && loading.get() && System.currentTimeMillis() < waitEnd) {
                    try { Thread.sleep(80) } catch (_: InterruptedException) { break }
                    warm2 = rewardVideoAd
                    if (warm2 != null && rewardAdOrientation != orientation) { warm2 = null }
                }
            }
            // A second takePooled is needed because another caller's worker may be racing for the
            // same pooled ad.
            if (warm2 != null && takePooled(warm2)) {
                main.post { play(activity, warm2, isCancelled, onShown, onReward, onClosed, onError) }
                return@Thread
            }
            // If the wait timed out and loading is still true, doLoad rejects this call with its
            // busy message instead of starting a second request.
            doLoad(activity, silent = false, orientation, { ad ->
                main.post { play(activity, ad, isCancelled, onShown, onReward, onClosed, onError) }
            }, { msg ->
                main.post { onError(msg) }
            })
        }
        t.name = "pangle-load"
        t.priority = Thread.NORM_PRIORITY + 1
        t.start()
    }

    /** 取出即清空池：只有池里仍是这条广告时才取得到，两个请求不会拿到同一条 */
    private fun takePooled(ad: TTRewardVideoAd): Boolean =
        synchronized(this) { (rewardVideoAd === ad).also { if (it) rewardVideoAd = null } }

    // ---------- 拉广告（可复用：预加载 / 冷加载共用） ----------

    /**
     * 拉一条激励广告。silent=true（预加载）只入池不回调；silent=false 走 onLoaded/onFailed。
     * 异步 load 会立即返回，回调里修改字段，用 loading 防并发。
     */
    private fun doLoad(
        activity: Activity,
        silent: Boolean,
        orientation: Int,
        onLoaded: (TTRewardVideoAd) -> Unit,
        onFailed: (String) -> Unit,
    ) {
        // getAndSet works as a try-lock, so only the caller that flips false to true goes on.
        // Every exit below (null loader, onError, onRewardVideoAdLoad, catch) sets it back to
        // false.
        if (loading.getAndSet(true)) {
            if (!silent) onFailed("广告正在加载中，请稍候")
            return   // 预加载重复触发直接吃掉
        }
        try {
            // 配了自有激励代码位（MY_REWARDED_SLOT_ID 非空）时走聚合模式
            val slotBuilder = AdSlot.Builder()
                .setCodeId(REWARDED_SLOT_ID)
                .setOrientation(orientation)   // 调用方按用户取向传入
                .setRewardName(REWARD_NAME)
                .setRewardAmount(REWARD_AMOUNT)
            // With mediation, the reward name and amount are also set on the mediation slot.
            if (USE_MEDIATION) {
                slotBuilder.setMediationAdSlot(
                    MediationAdSlot.Builder()
                        .setRewardName(REWARD_NAME)
                        .setRewardAmount(REWARD_AMOUNT)
                        .build()
                )
            }
            val slot: AdSlot = slotBuilder.build()

            val adNative = TTAdSdk.getAdManager().createAdNative(activity.applicationContext)
            if (adNative == null) {
                // Resetting loading before returning matters: otherwise every later load would be
                // rejected as already loading.
                loading.set(false)
                onFailed("广告加载器创建失败")
                return
            }
            adNative.loadRewardVideoAd(slot, object : TTAdNative.RewardVideoAdListener {
                /** Set once onRewardVideoAdLoad has pooled or handed on an ad. */
                var loaded = false

                override fun onError(code: Int, message: String?) {
                    loading.set(false)
                    val msg = "激励视频加载失败 code=$code msg=$message"
                    // Two specific codes get a no-fill hint appended; every other code keeps the
                    // plain message.
                    lastError = if (code == 10086 || code == 20005) {
                        "$msg｜该广告位下所有代码位均无填充：常见原因是 APP_ID/代码位并非以本应用包名+签名申请"
                    } else msg
                    if (!silent) onFailed(lastError ?: msg)
                }

                override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                    loading.set(false)
                    if (ad == null) { if (!silent) onFailed("广告对象为空"); return }
                    // Marks that this listener already delivered an ad, so a later cache callback
                    // cannot pool it a second time.
                    loaded = true
                    // Silent loads store the orientation they were requested with, and
                    // loadAndShowAsync matches against that value before taking the ad.
                    if (silent) {
                        // 预加载：只入池，不回调不触发
                        rewardVideoAd = ad
                        rewardAdOrientation = orientation
                    } else {
                        onLoaded(ad)
                    }
                }

                override fun onRewardVideoCached(ad: TTRewardVideoAd?) {
                    // A cache callback only fills an empty pool during preload, and only when
                    // onRewardVideoAdLoad did not deliver an ad, which may already have been taken.
                    if (silent && ad != null && !loaded && rewardVideoAd == null) {
                        rewardVideoAd = ad
                        rewardAdOrientation = orientation
                    }
                }

                override fun onRewardVideoCached() { /* 已由 onRewardVideoAdLoad 处理 */ }
            })
        } catch (e: Throwable) {
            // Reset here too, because a throw may come after the flag was set but before any
            // listener runs.
            loading.set(false)
            val msg = "广告加载异常：${e.message}"
            lastError = msg
            if (!silent) onFailed(msg)
            // 预加载失败静默吃掉，冷加载路径是兜底
        }
    }

    private fun play(
        activity: Activity,
        ad: TTRewardVideoAd,
        isCancelled: () -> Boolean,
        onShown: () -> Unit,
        onReward: () -> Unit,
        onClosed: (rewarded: Boolean) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Per-play state shared by the listener closures: rewarded makes onReward fire at most
        // once, and showStartTs of 0 means onAdShow has not happened yet.
        var rewarded = false
        var showStartTs = 0L
        var skippedVideo = false
        val main = Handler(Looper.getMainLooper())
        // Clears the pool, preloads the next ad and reports onClosed; rewarded is read when it
        // runs, so a reward granted just before in onAdClose is included.
        val closeFallback = Runnable { rewardVideoAd = null; preload(activity); onClosed(rewarded) }

        // Runs the block directly on the main thread and otherwise posts it, so caller callbacks
        // always run on the main looper.
        fun fireOnMain(block: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
        }
        // Completion, reward verification and reward arrival can all signal a reward; only the
        // first one that gets here calls onReward.
        fun tryGrantReward() {
            if (rewarded) return
            rewarded = true
            fireOnMain { onReward() }
        }

        try {
            ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                override fun onAdShow() { showStartTs = System.currentTimeMillis(); fireOnMain { onShown() } }
                override fun onAdVideoBarClick() { /* 点击广告条 */ }
                override fun onAdClose() {
                    // ⭐ 广告关闭兜底：
                    //   - 视频已播 ≥12s 且没发过奖励、没跳过 → 补发奖励（防奖励回调丢失）
                    //   - 跳过或未满 12s 不补
                    val watched = if (showStartTs > 0) System.currentTimeMillis() - showStartTs else 0L
                    // Example: shown at t and closed at t + 15000 ms with no reward signal and no
                    // skip gives watched = 15000 ≥ 12000, so the reward is granted before
                    // onClosed. Closed at t + 8000 ms, nothing is granted.
                    if (!rewarded && !skippedVideo && watched >= 12_000) tryGrantReward()
                    main.removeCallbacks(closeFallback)
                    fireOnMain { closeFallback.run() }   // 统一：预加载下一条 + 通知调用方
                }
                override fun onVideoComplete() { tryGrantReward() }
                // Reports only errors before onAdShow, and calls onError directly on the
                // listener's thread rather than through fireOnMain.
                override fun onVideoError() { if (showStartTs == 0L) onError("广告播放出错") }
                override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?) {
                    if (rewardVerify) tryGrantReward()
                }
                override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                    if (isRewardValid) tryGrantReward()   // 多信号兜底之一
                }
                override fun onSkippedVideo() { skippedVideo = true }
            })
            // 在 showRewardVideoAd 之前最后判一次取消——这是最后能拦住广告展示的位置
            if (isCancelled()) {
                // 取消：不展示，直接以未获奖励关闭
                main.removeCallbacks(closeFallback)
                // On cancel the taken ad is dropped and closeFallback never runs, so no preload
                // follows and the pool stays empty until the next preload call.
                onClosed(false)
                return
            }
            ad.showRewardVideoAd(activity)
        } catch (e: Throwable) {
            // If setting the listener or showing throws, only onError is called; onClosed is not.
            onError("广告展示异常：${e.message}")
        }
    }

    // ---------- 穿山甲·原生模板式代码位（横幅广告） ----------
    //   和激励视频池独立，不抢预加载名额。
    @Volatile private var bannerAd: TTNativeExpressAd? = null
    /** 当前 bannerAd 是否已完成渲染（由外部调用 markBannerRendered 标记）。 */
    @Volatile private var bannerRendered: Boolean = false

    /**
     * Public and constant; isBannerConfigured only checks that it is not blank.
     */
    const val BANNER_SLOT_ID: String = "YOUR_BANNER_SLOT_ID"
    fun isBannerConfigured(): Boolean = BANNER_SLOT_ID.isNotBlank()

    fun loadBanner(
        activity: Activity,
        widthDp: Float,
        heightDp: Float,
        onReady: (TTNativeExpressAd, isRendered: Boolean) -> Unit,
        onFail: (String) -> Unit,
    ) {
        // A cached banner is returned with its render flag regardless of the requested size, so a
        // new size takes effect only after releaseBanner.
        bannerAd?.let { onReady(it, bannerRendered); return }
        // Unlike loadAndShowAsync, a banner does not wait for start; both flags must already be
        // true.
        if (!initialized || !sdkAvailable) { onFail("广告 SDK 尚未就绪（需先同意隐私政策并联网）"); return }
        try {
            val slotBuilder = AdSlot.Builder()
                .setCodeId(BANNER_SLOT_ID)
                .setExpressViewAcceptedSize(widthDp, heightDp)
                .setAdCount(1)
            // The banner's mediation slot carries no reward fields.
            if (USE_MEDIATION) slotBuilder.setMediationAdSlot(MediationAdSlot.Builder().build())
            val adNative = TTAdSdk.getAdManager().createAdNative(activity.applicationContext)
            if (adNative == null) { onFail("广告加载器创建失败"); return }
            adNative.loadBannerExpressAd(slotBuilder.build(), object : TTAdNative.NativeExpressAdListener {
                override fun onError(code: Int, message: String?) { val msg = "横幅加载失败 code=$code msg=$message"; lastError = msg; onFail(msg) }
                override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                    // Only the first ad in the list is kept; an empty or null list fails.
                    val banner = ads?.firstOrNull() ?: run { onFail("横幅广告对象为空"); return }
                    bannerAd = banner
                    // 新加载的广告尚未渲染
                    bannerRendered = false
                    onReady(banner, false)
                }
            })
        } catch (e: Throwable) { lastError = "横幅加载异常：${e.message}"; onFail(lastError ?: "横幅加载异常") }
    }

    /** 横幅渲染完成后由外部通知。 */
    fun markBannerRendered() { bannerRendered = true }

    /** 释放已加载的横幅。 */
    fun releaseBanner() {
        // Errors from destroy are swallowed, and the fields are cleared either way, so the next
        // loadBanner requests a new ad.
        try { bannerAd?.destroy() } catch (_: Throwable) {}
        bannerAd = null; bannerRendered = false
    }

    /** 释放预加载的激励广告和横幅 */
    fun release() {
        // Drops the pooled rewarded ad reference without destroying it and leaves loading
        // untouched, so a preload already in flight can still fill the pool afterwards.
        try { rewardVideoAd = null } catch (_: Throwable) {}
        try { bannerAd?.destroy() } catch (_: Throwable) {}
        bannerAd = null; bannerRendered = false
    }
}
