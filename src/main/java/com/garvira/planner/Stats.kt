/*
 * Sends anonymous usage counts by HTTP POST once enable() has run in the current process. enable()
 * sets the in-memory flag, persists consent and reports open. event() then filters by the
 * whitelist, clamps the count, gets the device ID and hands the request to App.bg so callers never
 * wait on the network. agreedBefore() only reads stored consent; nothing here sets enabled from
 * it, so each process starts disabled.
 */
package com.garvira.planner

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 匿名使用统计上报。
 *
 * 只上报「事件名 + 匿名设备 ID + 整数 n」；未同意开启时不发请求。
 *
 *  - open：本进程只记一次。
 *  - 后台线程异步发，失败重试 1 次、只 log。
 */
object Stats {

    private const val TAG = "stats"
    private const val PREFS = "garvira-stats"
    private const val KEY_DEVICE = "device_id"
    private const val KEY_AGREED = "agreed"
    private const val CONNECT_TIMEOUT_MS = 5000
    private const val READ_TIMEOUT_MS = 5000
    private const val RETRY = 1

    /** 统计接口地址：启动参数 -Dgarvira.stats 可改（本机替身、测试），默认正式接口 */
    var url: String = System.getProperty("garvira.stats") ?: "https://stats.example/ob/stats.php"

    /** 白名单事件（未知事件只 log 不发） */
    object Event {
        const val OPEN = "open"        // 打开软件
        const val AD_DONE = "ad_done"  // 广告播完
        const val AD_SKIP = "ad_skip"  // 跳过广告
        const val QR = "qr"            // 导出二维码
        const val REG = "reg"          // 注册账号
        const val BIND = "bind"        // 绑定设备
        const val CHECKIN = "checkin"  // 打卡
    }

    /** 是否已开启上报（运行时由 enable() 置 true） */
    @Volatile private var enabled = false

    private val prefs: SharedPreferences by lazy {
        App.ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** 本进程是否已报过 open */
    private val openedReported = AtomicBoolean(false)

    /** 取（首次则生成）匿名设备 ID：32 位十六进制，存本机 */
    fun anonymousId(): String {
        // A stored ID is reused only if it is 8 to 64 letters, digits, underscores or hyphens;
        // otherwise a UUID with hyphens removed (32 hex characters) replaces it and is saved.
        prefs.getString(KEY_DEVICE, null)?.takeIf { it.isNotEmpty() && it.matches(Regex("^[A-Za-z0-9_-]{8,64}$")) }?.let { return it }
        val fresh = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_DEVICE, fresh).apply()
        return fresh
    }

    /** 持久化同意并开始上报，随即记一次 open */
    fun enable() {
        // A repeat call returns early without writing the preference or reporting again.
        if (enabled) return
        enabled = true
        prefs.edit().putBoolean(KEY_AGREED, true).apply()
        appOpenOnce()
    }

    /** 是否已同意过（持久化） */
    fun agreedBefore(): Boolean = prefs.getBoolean(KEY_AGREED, false)

    /** 本进程只记 1 次 open（重复调用无效） */
    fun appOpenOnce() {
        // The flag is set before event() checks enabled, so a call made while disabled still
        // counts as this process's one open.
        if (!openedReported.compareAndSet(false, true)) return
        event(Event.OPEN)
    }

    /**
     * 上报一个事件 n 次（默认 1）。同意开启才发；白名单外只 log 不发。
     * n 钳 [1..20]。网络异步后台发、不阻塞，失败只 log。
     */
    fun event(name: String, n: Int = 1) {
        if (!enabled) return
        if (!isKnownEvent(name)) { Log.w(TAG, "未知事件 $name，已忽略"); return }
        // For example n = 0 is sent as 1 and n = 50 as 20.
        val count = n.coerceIn(1, 20)
        val device = anonymousId()
        // The device ID is read on the calling thread; anything post throws on the background
        // thread is caught and only logged.
        App.bg { runCatching { post(device, name, count) }.onFailure { Log.d(TAG, "统计上报失败（不影响功能）：${it.message}") } }
    }

    private fun isKnownEvent(name: String) = when (name) {
        Event.OPEN, Event.AD_DONE, Event.AD_SKIP, Event.QR, Event.REG, Event.BIND, Event.CHECKIN -> true
        else -> false
    }

    /**
     * 真正发一次 POST（application/x-www-form-urlencoded：d=<设备ID>&e=<事件>&n=<数量>）。
     * 未成功时重试 RETRY 次；成功/失败只 log（Logcat d）。
     */
    private fun post(device: String, event: String, n: Int) {
        val body = buildString {
            append("d=").append(URLEncoder.encode(device, "UTF-8"))
            append("&e=").append(URLEncoder.encode(event, "UTF-8"))
            append("&n=").append(n)
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        // 0..RETRY gives two tries with RETRY = 1; a 2xx returns at once, while another code or an
        // exception moves to the next try with no delay.
        for (attempt in 0..RETRY) {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    doOutput = true
                    useCaches = false
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    // The length is the UTF-8 byte count written below, not the character count.
                    setFixedLengthStreamingMode(bytes.size)
                }
                conn.outputStream.use { it.write(bytes) }
                val code = conn.responseCode
                if (code in 200..299) { Log.d(TAG, "已上报 $event x$n"); return }
                Log.d(TAG, "统计接口返回 $code")
            } catch (e: Exception) {
                Log.d(TAG, "第 ${attempt + 1} 次上报异常：${e.message}")
            } finally {
                conn?.disconnect()
            }
        }
    }
}
