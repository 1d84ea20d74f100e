/*
 * MainActivity keeps one window alive and swaps its content. A root FrameLayout holds a content
 * host, a bottom tab bar and a floating dice button. Every navigation call changes `tab` or
 * `overlay` and then calls rerender, which throws away the current page and builds a new one
 * through buildForOverlay. Per-page values and scroll positions live in two in-memory string maps,
 * so they survive those rebuilds. On first launch showPrivacyGate shows a dialog that cannot be
 * dismissed; agreeing, like a consent stored earlier, enables stats, optionally starts ads and
 * refreshes remote config. If a page fails to build, the error is written to last_crash.txt and
 * shown in a dialog, and the screen falls back to the plan page, then to a plain-text diagnostic
 * view.
 */
package com.garvira.planner

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.garvira.planner.Dp.dp
import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.io.File

/** 隐私协议弹窗。同意 → 写标志位并开启统计、初始化广告 SDK、拉取远程配置。 */
fun showPrivacyGate(act: MainActivity) {
    /** 用外部浏览器打开网页（无可用应用时提示）。 */
    fun openWeb(url: String) {
        // ACTION_VIEW with no app able to handle it throws ActivityNotFoundException; catching
        // Throwable turns that into a toast instead of a crash.
        try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (e: Throwable) { toastOnce(act, "未找到可打开网页的应用") }
    }

    /** 在简介文字中为关键字加 ClickableSpan（点了执行动作；LinkMovementMethod 接管点击）。 */
    fun addIntroLink(b: SpannableStringBuilder, s: String, action: () -> Unit) {
        // Only the first occurrence of the keyword gets a span; if the keyword is not in the text,
        // nothing is linked and the text stays plain.
        val i = b.indexOf(s)
        if (i < 0) return
        b.setSpan(object : ClickableSpan() {
            override fun onClick(w: View) = action()
            // Replaces the default link look with the deep primary color and no underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Res.color(act, R.color.primary_deep); ds.isUnderlineText = false
            }
        }, i, i + s.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    val ctx = act
    val dlg = Dialog(ctx)
    // With both flags off, neither the back key nor an outside tap closes the gate, so the user
    // must pick one of the two buttons.
    dlg.setCancelable(false)
    dlg.setCanceledOnTouchOutside(false)
    val box = col(ctx).apply {
        setPadding(dp(ctx, 18f), dp(ctx, 20f), dp(ctx, 18f), dp(ctx, 18f))
        background = Bg.round(Res.color(ctx, R.color.card), 22f, ctx = ctx)   // 白色圆角弹窗卡
        isClickable = true   // 阻断点击穿透到背后页面
    }
    box.addView(tv(ctx, "欢迎使用章鱼宝盒", 19f, Res.color(ctx, R.color.ink), bold = true))
    // 开头简介，「《隐私政策》」「《用户协议》」可点
    val intro = TextView(ctx).apply {
        textSize = 13f; setTextColor(Res.color(ctx, R.color.ink_soft))
        includeFontPadding = false; setLineSpacing(dp(ctx, 4f).toFloat(), 1f)
        setPadding(0, dp(ctx, 10f), 0, 0)
    }
    val txt = SpannableStringBuilder(
        "开发者：示例软件工作室。\n" +
        "章鱼宝盒是一款膳食规划工具：菜谱、库存、一周菜计划和采购清单均保存在你的手机本地。" +
        "在开始使用前，请阅读并同意《隐私政策》与《用户协议》。")
    addIntroLink(txt, "《隐私政策》") { openWeb("https://privacy.example/privacy.html") }
    addIntroLink(txt, "《用户协议》") { act.openLegal("terms") }
    intro.text = txt
    // ClickableSpan.onClick only fires when the TextView has LinkMovementMethod; the transparent
    // highlight color hides the press background on the linked words.
    intro.movementMethod = LinkMovementMethod.getInstance()
    intro.highlightColor = Color.TRANSPARENT
    box.addView(intro)
    // 协议要点：账号（跨设备同步）+ 本地数据 + 权限 + SDK 声明。完整条款见《隐私政策》《用户协议》
    push(box, tv(ctx,
        "1. 账号信息：注册/登录时，邮箱与密码经 HTTPS 提交至账号服务，用于跨设备登录；\n" +
        "2. 本地数据：菜谱、库存、周计划、买菜花费等仅存本机，卸载即删除；\n" +
        "3. 权限告知：网络（账号/云同步/广告）、通知与闹钟（提醒功能，运行时弹窗申请、拒绝不影响其它功能）、开机自启（恢复提醒）；\n" +
        "4. 第三方广告 SDK（穿山甲 GroMore）：为你展示广告并在同意本政策后收集设备标识符（AndroidID、OAID）、MAC 地址、软件安装列表、网络信息、粗略位置等，用于广告投放、归因与反作弊（详见《隐私政策》第三条）；不同意则 SDK 不初始化、不采集任何信息；\n" +
        "5. 撤回：不同意或注销，不收集任何信息、不初始化任何 SDK。",
        11.5f, Res.color(ctx, R.color.muted_foreground)).apply {
        setLineSpacing(dp(ctx, 4f).toFloat(), 1f)
        setPadding(dp(ctx, 8f), dp(ctx, 10f), dp(ctx, 8f), dp(ctx, 6f))
        background = Bg.round(Res.color(ctx, R.color.muted), 12f, ctx = ctx)
    }, 8f)
    push(box, row(ctx).apply {
        gravity = Gravity.CENTER
        addView(button(ctx, "查看《隐私政策》（网页版）", BtnVariant.TEXT, BtnSize.SM, full = false) {
            openWeb("https://privacy.example/privacy.html")
        })
        addView(button(ctx, "《用户协议》", BtnVariant.TEXT, BtnSize.SM, full = false) { act.openLegal("terms") })
    }, 6f)
    // Declining only opens a confirmation; the activity finishes only through the confirm action,
    // and choosing "再想想" leaves the gate open.
    push(box, button(ctx, "不同意", BtnVariant.GHOST, BtnSize.MD, full = true) {
        confirm(act, "不同意将退出", "未同意《隐私政策》无法使用章鱼宝盒，且不会上传或获取任何数据。确定退出吗？",
            "退出应用", "再想想") { act.finish() }
    }, 14f)
    // Runs the same steps as the already-agreed branch of ensurePrivacyThenRemote, except that the
    // ad call is initIfAgreed rather than ensureInit. The dialog is dismissed before
    // RemoteConfig.refresh, so a notice shown from its callback does not open underneath the gate.
    push(box, button(ctx, "同意并继续", BtnVariant.PRIMARY, BtnSize.LG, full = true) {
        // 同意 → 写标志位、开启埋点、按开关初始化广告 SDK、拉取远程配置
        App.privacyAgreed = true
        Stats.enable()
        if (RemoteConfig.adsEnabled()) PangleAd.initIfAgreed(act)
        RemoteConfig.restoreLocal()
        App.bg { InviteApi.refreshFree() }   // 解锁状态拉取
        dlg.dismiss()
        // 拉取远程配置，开启公告时弹出公告
        RemoteConfig.refresh { _ ->
            if (RemoteConfig.noticeEnabled()) showNotice(act)
        }
        // Rebuilds the current page once consent has been recorded.
        act.rerender()
    }, 8f)
    dlg.setContentView(box)
    dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    // For example, a 1080 px wide screen gives a 972 px dialog; the height follows the content.
    dlg.window?.setLayout((act.resources.displayMetrics.widthPixels * 0.90f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)   // 宽度取屏宽 90%
    dlg.window?.setGravity(Gravity.CENTER)
    dlg.show()
}

/**
 * Registers itself as a Store listener in onCreate and removes itself in onDestroy, but onChanged
 * is empty, so the screen is redrawn only by explicit rerender calls.
 */
class MainActivity : Activity(), Store.Listener {

    companion object {
        private const val TAG = "GarviraPlanner"
        private const val KEY_VERSION = "appVersion"

        /** 安装进程级全局未捕获异常处理：任意线程崩溃都落盘，下次进 App 能看到根因 */
        fun installCrashHandler(ctx: Context) {
            // The previous handler is kept and called at the end, so the default behavior still
            // runs after the crash has been written down.
            val prev = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                try {
                    val sw = java.io.StringWriter()
                    e.printStackTrace(java.io.PrintWriter(sw))
                    val now = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                        .format(java.util.Date())
                    val text = "time=$now\ntid=${thread.id}\nname=${thread.name}\n\n$sw"
                    // getExternalFilesDir can return null, and then internal filesDir is used.
                    // lastCrash, clearCrashLog and saveCrash pick the directory the same way, so
                    // all of them share one file.
                    val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
                    // writeText overwrites, so only the most recent crash is kept.
                    File(dir, "last_crash.txt").writeText(text)
                    Log.e(TAG, "UNCAUGHT: ${e.javaClass.simpleName}: ${e.message}")
                    Log.e(TAG, sw.toString())
                } catch (_: Throwable) {}
                prev?.uncaughtException(thread, e)
            }
        }
    }

    lateinit var store: Store
        private set

    private lateinit var root: FrameLayout
    private lateinit var contentHost: FrameLayout
    private lateinit var fabWrap: LinearLayout
    private lateinit var tabBar: LinearLayout
    private var fabHint: TextView? = null
    private var fabHintIdx = 0
    private val fabHints = listOf("今天吃什么？", "摇一摇试试", "选择困难？", "交给运气 🎲", "随机来一道")
    private val fabHintHandler = Handler(Looper.getMainLooper())
    /**
     * Rotates the hint under the dice button every 2800 ms. The index wraps with modulo 5:
     * 0→1→2→3→4→0. The runnable posts itself again, and the loop stops only through
     * removeCallbacks in onDestroy or when fabHint is null.
     */
    private val fabHintTick = object : Runnable {
        override fun run() {
            // A null fabHint returns before postDelayed, which ends the loop.
            val hint = fabHint ?: return
            fabHintIdx = (fabHintIdx + 1) % fabHints.size
            hint.text = fabHints[fabHintIdx]
            Anim.flash(hint)
            fabHintHandler.postDelayed(this, 2800)
        }
    }

    // 当前盖在主界面之上的页面；None 表示显示底部 tab 页
    sealed class Overlay {
        /**
         * Each data class carries the arguments its page constructor needs. buildForOverlay has an
         * exhaustive `when`, so adding a case requires adding a branch there too.
         */
        object None : Overlay()
        data class Pick(val day: Int, val slot: String, val replaceId: String? = null) : Overlay()
        data class Detail(val recipeId: String) : Overlay()
        data class Edit(val recipeId: String?) : Overlay()
        data class Stock(val stockId: String?) : Overlay()
        data class Legal(val kind: String) : Overlay()
        object Taste : Overlay()
        object Reminder : Overlay()
        object Roulette : Overlay()
        object Login : Overlay()
        object Register : Overlay()
        object Bind : Overlay()
        object Invite : Overlay()
        object CheckIn : Overlay()
        object Grocery : Overlay()
        object Settings : Overlay()
        object CustomWeek : Overlay()
    }

    /**
     * Expected to be one of the keys in `tabs`; any other value is rendered by the else branch of
     * buildForOverlay as ProfilePage.
     */
    private var tab: String = "plan"
    private var overlay: Overlay = Overlay.None

    /**
     * Returns null when the file is missing or cannot be read; reading never deletes the file,
     * only clearCrashLog does.
     */
    fun lastCrash(): String? = try {
        val dir = getExternalFilesDir(null) ?: filesDir
        val f = File(dir, "last_crash.txt")
        if (f.exists()) f.readText() else null
    } catch (_: Exception) { null }

    fun clearCrashLog() {
        try {
            val dir = getExternalFilesDir(null) ?: filesDir
            File(dir, "last_crash.txt").takeIf { it.exists() }?.delete()
        } catch (_: Exception) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed first, so that anything thrown later in onCreate on another thread is also
        // recorded.
        installCrashHandler(this)
        // All setup sits in this try. On failure the error is logged and saved, and the activity
        // stays with whatever content had been set by then.
        try {
            store = Store(this)
            store.addListener(this)
            App.init(this)

            root = FrameLayout(this).apply { setBackgroundColor(Res.color(this@MainActivity, R.color.background)) }

        // page host
        contentHost = FrameLayout(this)
        root.addView(contentHost, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // bottom tab bar
        tabBar = buildTabBar()
        root.addView(tabBar, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.BOTTOM })

        // floating dice button, bottom end
        fabWrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                marginEnd = Dp.dp(this@MainActivity, 16f)
                // The 86 dp bottom margin lifts the button above the tab bar, which is added to
                // the same root at the bottom.
                bottomMargin = Dp.dp(this@MainActivity, 86f)
            }
            elevation = Dp.dp(this@MainActivity, 14f).toFloat()
            isClickable = true
            isFocusable = true
        }
        val btnDice = DiceIconView(this).apply {
            layoutParams = LinearLayout.LayoutParams(Dp.dp(this@MainActivity, 58f), Dp.dp(this@MainActivity, 58f))
        }
        fabWrap.addView(btnDice)
        fabHint = tv(this, fabHints[0], 11f, Res.color(this, R.color.primary_deep), true).apply {
            gravity = Gravity.CENTER; maxLines = 1
            setPadding(Dp.dp(this@MainActivity, 9f), Dp.dp(this@MainActivity, 3f), Dp.dp(this@MainActivity, 9f), Dp.dp(this@MainActivity, 3f))
            background = Bg.round(Res.color(this@MainActivity, R.color.card_95), 12f, ctx = this@MainActivity)
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = Dp.dp(this@MainActivity, 5f) }
        }
        fabWrap.addView(fabHint)
        // The click listener is on the wrapper, so tapping either the icon or the hint opens the
        // roulette.
        fabWrap.setOnClickListener { openRoulette() }
        root.addView(fabWrap)
        // The first rotation happens 2800 ms after creation; until then fabHints[0] is shown,
        // which matches fabHintIdx = 0.
        fabHintHandler.postDelayed(fabHintTick, 2800)

        setContentView(root)

        Notify.ensureChannel(this)
        Notify.scheduleAll(this)

        overlay = Overlay.None
        tab = "plan"
        // The launch tab is applied before the first rerender, so the first build already shows
        // it. The privacy check comes after, so its dialog opens over a built screen.
        applyLaunchTab(intent)   // intent 指定了 openTab 时先落到该 tab
        rerender()
        ensurePrivacyThenRemote()
        } catch (t: Throwable) {
            Log.e(TAG, "onCreate failed", t)
            saveCrash("onCreate", t)
        }
    }

    override fun onBackPressed() {
        // There is no overlay stack: back from any overlay returns straight to the tab view, even
        // if that overlay was opened from another overlay.
        if (overlay !is Overlay.None) { closeOverlay(); return }
        super.onBackPressed()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // RUNNING_LOW is 10, so this covers RUNNING_CRITICAL (15), UI_HIDDEN (20) and the
        // background levels, but not RUNNING_MODERATE (5).
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) Assets.trim()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Assets.trim()
    }

    override fun onDestroy() {
        store.removeListener(this)
        // Removes the pending tick so the main-looper handler no longer keeps the runnable, and
        // with it this activity, after destroy.
        fabHintHandler.removeCallbacks(fabHintTick)
        super.onDestroy()
    }

    // ---- per-page state ----
    private val pageState = mutableMapOf<String, String>()
    /**
     * Keys use dotted prefixes such as "recipes.", "pick.", "se." and "cw."; the map is an
     * instance field and is not saved to a Bundle, so it starts empty in each new activity
     * instance.
     */
    fun state(key: String, def: String = ""): String = pageState[key] ?: def
    fun setState(key: String, value: String) { pageState[key] = value }
    /**
     * init runs only when the key is absent; a stored empty string counts as present and is
     * returned as is.
     */
    fun stateInit(key: String, init: () -> String): String = pageState.getOrPut(key) { init() }
    /**
     * filter copies the matching keys into a list before removal, so the map is not changed while
     * its key set is being iterated.
     */
    fun clearState(prefix: String) { pageState.keys.filter { it.startsWith(prefix) }.forEach { pageState.remove(it) } }

    private val scrollMem = mutableMapOf<String, String>()
    /**
     * Every page passes the same scrollMem map, so scroll positions are separated only by their
     * key.
     */
    fun keepScroll(sc: PageScaffold, key: String, onScroll: ((Int, Int, Int) -> Unit)? = null) = sc.rememberScroll(key, scrollMem, onScroll)
    fun dropScroll(key: String) { scrollMem.remove(key) }

    // ---- navigation ----
    fun goTab(key: String) {
        // Switching tab always clears any overlay. For recipes it also resets "recipes.shown" to
        // "24" and "recipes.armed" to "1" and forgets the scroll position, so the tab opens from
        // the top each time.
        tab = key; overlay = Overlay.None
        if (key == "recipes") {
            setState("recipes.shown", "24")
            setState("recipes.armed", "1")
            dropScroll("recipes")
        }
        rerender()
    }
    /**
     * Clears every "pick." value and the pick scroll position, so each pick session starts fresh;
     * openDetail and openEdit keep their state.
     */
    fun openPick(day: Int, slot: String, replaceId: String? = null) { clearState("pick."); dropScroll("pick"); overlay = Overlay.Pick(day, slot, replaceId); rerender() }
    fun openDetail(recipeId: String) { overlay = Overlay.Detail(recipeId); rerender() }
    fun openEdit(recipeId: String?) { overlay = Overlay.Edit(recipeId); rerender() }
    /**
     * defaultCategory is written after the "se." clear, so it survives into the fresh stock-edit
     * state.
     */
    fun openStock(stockId: String?, defaultCategory: String? = null) { clearState("se."); defaultCategory?.let { setState("se.category", it) }; overlay = Overlay.Stock(stockId); rerender() }
    fun openLegal(kind: String) { overlay = Overlay.Legal(kind); rerender() }
    fun closeOverlay() { overlay = Overlay.None; rerender() }
    fun openTaste() { overlay = Overlay.Taste; rerender() }
    fun openReminder() { overlay = Overlay.Reminder; rerender() }
    fun openRoulette() { overlay = Overlay.Roulette; rerender() }
    /**
     * clearState matches by prefix, so this also removes any key that merely starts with
     * "cw.plan".
     */
    fun openCustomWeek() { clearState("cw.plan"); overlay = Overlay.CustomWeek; rerender() }
    fun openLogin() { overlay = Overlay.Login; rerender() }
    fun openRegister() { overlay = Overlay.Register; rerender() }
    fun openBind() { overlay = Overlay.Bind; rerender() }
    fun openInvite() { overlay = Overlay.Invite; rerender() }
    fun openCheckIn() { overlay = Overlay.CheckIn; rerender() }
    fun openGrocery() { overlay = Overlay.Grocery; rerender() }
    fun openSettings() { overlay = Overlay.Settings; rerender() }

    /**
     * Exposes the root frame so callers can add views that sit above the page, the tab bar and the
     * dice button.
     */
    val overlayRoot: FrameLayout
        get() = root

    // ---- privacy consent gate & remote config ----
    private fun ensurePrivacyThenRemote() {
        // 之前已同意过隐私协议则直接初始化；否则先弹出隐私协议页
        if (Stats.agreedBefore()) {
            App.privacyAgreed = true
            Stats.enable()
            if (RemoteConfig.adsEnabled()) PangleAd.ensureInit(this)
            RemoteConfig.restoreLocal()
            // 后台刷新免费邀请码
            App.bg { InviteApi.refreshFree() }
            RemoteConfig.refresh { _ -> if (RemoteConfig.noticeEnabled()) showNotice(this) }
            return
        }
        showPrivacyGate(this)
    }

    /** intent 带 openTab=plan|recipes|inventory|shopping|profile 时切到对应 tab */
    private fun applyLaunchTab(launchIntent: Intent?) {
        val t = launchIntent?.getStringExtra("openTab") ?: return
        // The extra is removed after being read, so a later call that reads the same intent does
        // not switch tabs again.
        launchIntent.removeExtra("openTab")   // 读取后即移除该参数
        // Values not found in `tabs` are ignored, and `tab` stays "plan".
        if (tabs.any { it.first == t }) tab = t
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent rather than the one that created the
        // activity.
        setIntent(intent)
        intent.getStringExtra("openTab")?.let {
            intent.removeExtra("openTab")
            // Unlike applyLaunchTab, goTab also clears any overlay and redraws at once.
            if (tabs.any { p -> p.first == it }) goTab(it)
        }
    }

    // ---- render ----
    fun rerender() {
        // A full rebuild: old views are dropped and a new page object builds new ones, so only
        // pageState and scrollMem carry values across.
        contentHost.removeAllViews()
        val view = buildViewSafely()
        view.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        contentHost.addView(view)
        tabBar.visibility = if (overlay is Overlay.None) View.VISIBLE else View.GONE
        fabWrap.visibility = if (overlay is Overlay.None) View.VISIBLE else View.GONE
        contentHost.setPadding(0, 0, 0, 0)
        refreshTabs()
        // 换页过渡：主界面切 tab 与打开覆盖层用不同的动画
        if (overlay is Overlay.None) Anim.tabSwitch(view) else Anim.slideIn(view)
    }

    /** rerender fail-safe: one page throwing must never strand user on a dead screen */
    private fun buildViewSafely(): View = try {
        // Builds the page for the current overlay or tab; any Throwable takes the recovery path
        // below.
        buildForOverlay()
    } catch (t: Throwable) {
        Log.e(TAG, "rerender failed", t)
        saveCrash("rerender", t)
        showDiagDialog("页面构建失败（${overlay.javaClass.simpleName}）", t)
        // try to recover to the main shell so the app stays usable
        if (overlay !is Overlay.None) { overlay = Overlay.None; tab = "plan" }
        try {
            // The fallback is always the plan page, whatever tab was active.
            PlanPage(this).build()
        } catch (t2: Throwable) {
            saveCrash("rerender-fallback", t2)
            showDiagDialog("回落主界面也失败", t2)
            diagScreen(t, t2)
        }
    }

    private fun saveCrash(phase: String, t: Throwable) {
        try {
            val dir = getExternalFilesDir(null) ?: filesDir
            val sw = java.io.StringWriter()
            t.printStackTrace(java.io.PrintWriter(sw))
            // Records the phase, overlay class and tab with the stack trace, in the same file the
            // uncaught-exception handler writes.
            File(dir, "last_crash.txt").writeText("phase=$phase overlay=${overlay.javaClass.simpleName} tab=$tab\n\n$sw")
        } catch (_: Throwable) {}
    }

    /** 页面构建失败时弹对话框显示堆栈 + 一键复制 */
    private fun showDiagDialog(title: String, t: Throwable) {
        try {
            val sw = java.io.StringWriter()
            t.printStackTrace(java.io.PrintWriter(sw))
            // The text is cut to 2200 characters, and the same truncated text is what gets copied
            // to the clipboard.
            val text = "${t.javaClass.name}: ${t.message}\n\n$sw".take(2200)
            android.app.AlertDialog.Builder(this)
                .setTitle("⚠ $title")
                .setMessage(text)
                .setPositiveButton("复制到剪贴板") { _, _ ->
                    try {
                        val cm = getSystemService(CLIPBOARD_SERVICE)
                            as android.content.ClipboardManager
                        cm.setPrimaryClip(android.content.ClipData.newPlainText("crash", text))
                        toastOnce(this, "已复制，粘贴发我即可")
                    } catch (_: Throwable) {}
                }
                .setNegativeButton("知道了", null)
                .setCancelable(true)
                .show()
        } catch (_: Throwable) {}
    }

    /** 终极保底界面：显示错误堆栈文字，保证用户永远不会掉进死页面 */
    private fun diagScreen(t1: Throwable, t2: Throwable): View {
        // Both stack traces go into one writer, with a separator line between them; the result is
        // cut to 4000 characters when displayed.
        val sw = java.io.StringWriter()
        t1.printStackTrace(java.io.PrintWriter(sw))
        sw.append("\n——— 回落到主界面也失败了 ———\n")
        t2.printStackTrace(java.io.PrintWriter(sw))
        return android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(android.graphics.Color.parseColor("#FFF4F4"))
            setPadding(Dp.dp(this@MainActivity, 14f), Dp.dp(this@MainActivity, 48f),
                Dp.dp(this@MainActivity, 14f), Dp.dp(this@MainActivity, 14f))
            addView(tv(this@MainActivity, "⚠ 页面构建失败（v1.1.2 诊断）", 16f,
                android.graphics.Color.parseColor("#B3261E"), true))
            addView(tv(this@MainActivity, sw.toString().take(4000), 10f,
                android.graphics.Color.parseColor("#3B0A08")).apply {
                setPadding(0, Dp.dp(this@MainActivity, 10f), 0, 0); setLineSpacing(Dp.dp(this@MainActivity, 2f).toFloat(), 1f)
            })
            addView(tv(this@MainActivity, "请把这屏截图发给开发者", 12f,
                android.graphics.Color.parseColor("#B3261E"), true).apply {
                setPadding(0, Dp.dp(this@MainActivity, 12f), 0, 0)
            })
        }
    }

    /**
     * Maps each overlay to exactly one page. With no overlay, the tab key picks the page, and
     * "profile" as well as any unknown key go to ProfilePage.
     */
    private fun buildForOverlay(): View = when (val o = overlay) {
        is Overlay.None -> when (tab) {
            "plan" -> PlanPage(this).build()
            "recipes" -> RecipesPage(this).build()
            "inventory" -> InventoryPage(this).build()
            "shopping" -> ShoppingPage(this).build()
            else -> ProfilePage(this).build()
        }
        is Overlay.Pick -> PickRecipePage(this, o.day, o.slot, o.replaceId).build()
        is Overlay.Detail -> RecipeDetailPage(this, o.recipeId).build()
        is Overlay.Edit -> RecipeEditPage(this, o.recipeId).build()
        is Overlay.Stock -> StockEditPage(this, o.stockId).build()
        is Overlay.Legal -> LegalPage(this, o.kind).build()
        is Overlay.Taste -> TastePage(this).build()
        is Overlay.Reminder -> ReminderPage(this).build()
        is Overlay.Roulette -> RoulettePage(this).build()
        is Overlay.Login -> LoginPage(this).build()
        is Overlay.Register -> RegisterPage(this).build()
        is Overlay.Bind -> BindPage(this).build()
        is Overlay.Invite -> InvitePage(this).build()
        is Overlay.CheckIn -> CheckInPage(this).build()
        is Overlay.Grocery -> GroceryPage(this).build()
        is Overlay.Settings -> SettingsPage(this).build()
        is Overlay.CustomWeek -> CustomWeekPage(this).build()
    }

    /**
     * The list order sets the left-to-right order of the tab cells; the keys also serve to
     * validate openTab values from intents.
     */
    private val tabs = listOf("plan" to "章鱼宝盒", "recipes" to "食谱", "inventory" to "库存", "shopping" to "清单", "profile" to "我的")

    private fun buildTabBar(): LinearLayout {
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(Dp.dp(this@MainActivity, 6f), Dp.dp(this@MainActivity, 6f), Dp.dp(this@MainActivity, 6f), Dp.dp(this@MainActivity, 8f))
            background = Bg.roundRadii(Res.color(this@MainActivity, R.color.card), floatArrayOf(22f, 22f, 0f, 0f), ctx = this@MainActivity)
            elevation = Dp.dp(this@MainActivity, 8f).toFloat()
        }
        tabs.forEach { (key, label) ->
            bar.addView(tabCell(key, label), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        return bar
    }

    private fun tabCell(key: String, label: String): LinearLayout {
        val cell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true
            isFocusable = true
            setOnClickListener { goTab(key) }
            // The tag stores the key so refreshTabs can find each cell's key without a separate
            // list.
            tag = key
            setPadding(0, Dp.dp(this@MainActivity, 6f), 0, Dp.dp(this@MainActivity, 4f))
        }
        cell.addView(TabIcon(this, key), LinearLayout.LayoutParams(Dp.dp(this, 22f), Dp.dp(this, 22f)))
        cell.addView(tv(this, label, 10f, Res.color(this, R.color.muted_foreground), false).apply { gravity = Gravity.CENTER; maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END; setPadding(0, Dp.dp(this@MainActivity, 3f), 0, 0) })
        return cell
    }

    private fun refreshTabs() {
        for (i in 0 until tabBar.childCount) {
            val cell = tabBar.getChildAt(i) as LinearLayout
            val key = cell.tag as String
            // No tab is highlighted while an overlay is open; the bar is also hidden then.
            val active = key == tab && overlay is Overlay.None
            val icon = cell.getChildAt(0) as TabIcon
            // The old state is read before it is overwritten, so the pop animation runs only when
            // a tab goes from inactive to active.
            val wasActive = icon.active
            icon.active = active; icon.invalidate()
            if (active && !wasActive) Anim.pop(icon)   // 选中瞬间一次轻回弹（无常驻动画）
            val label = cell.getChildAt(1) as TextView
            label.setTextColor(Res.color(this, if (active) R.color.primary else R.color.muted_foreground))
            label.typeface = label.typeface
        }
    }

    override fun onChanged() {}
}
