/*
 * Holds remote switches for ads and a launch notice, together with the notice text. restoreLocal()
 * loads the last saved values from SharedPreferences. refresh() fetches /config on a background
 * thread, updates the fields and saves them back. The fields are volatile because refresh() writes
 * them off the main thread while the UI reads them. showNotice() reads the same fields and uses
 * noticeShown so the dialog shows at most once while this object stays in memory.
 */
package com.garvira.planner

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * 远程开关（账号服务 GET /config）：广告开关、公告开关与公告内容。
 * 拉到的最新一份存本机，下次启动先 restoreLocal() 用上次的，再后台 refresh()。
 */
object RemoteConfig {
    private const val FILE = "garvira-remote"
    private const val K_ADS = "ads"
    private const val K_NOTICE = "notice"
    private const val K_NOTICE_TITLE = "noticeTitle"
    private const val K_NOTICE_TEXT = "noticeText"

    /**
     * Default to ads on and notice off until restoreLocal() or refresh() sets them.
     */
    @Volatile private var ads = true
    @Volatile private var notice = false
    @Volatile var noticeTitle = ""
        private set
    @Volatile var noticeText = ""
        private set

    /** 本次启动是否已弹过公告 */
    @Volatile internal var noticeShown = false

    private fun sp() = App.ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun adsEnabled(): Boolean = ads
    fun noticeEnabled(): Boolean = notice

    /** 读本机上次保存的开关；没存过则广告开、公告关 */
    fun restoreLocal() {
        // A null string read back is turned into "", so the notice fields are never null.
        val p = sp()
        ads = p.getBoolean(K_ADS, true)
        notice = p.getBoolean(K_NOTICE, false)
        noticeTitle = p.getString(K_NOTICE_TITLE, "") ?: ""
        noticeText = p.getString(K_NOTICE_TEXT, "") ?: ""
    }

    /** 后台拉取远程开关并存本机；cb 在主线程回调，ok=false 时沿用现有开关 */
    fun refresh(cb: (Boolean) -> Unit) {
        App.bg {
            val ok = try {
                // Only a 200 status counts as success. Any other status, or an exception from the
                // request or from parsing, returns false and leaves the current values as they
                // are.
                val r = Net.get("${AuthApi.baseUrl}/config")
                if (r.status == 200) {
                    val o = JSONObject(r.text)
                    // Each key falls back to its current value, so a response that leaves out a
                    // key does not change that setting.
                    ads = o.optBoolean(K_ADS, ads)
                    notice = o.optBoolean(K_NOTICE, notice)
                    noticeTitle = o.optString(K_NOTICE_TITLE, noticeTitle)
                    noticeText = o.optString(K_NOTICE_TEXT, noticeText)
                    // The values are saved only after a successful parse, so the next
                    // restoreLocal() starts from the last good response.
                    sp().edit().putBoolean(K_ADS, ads).putBoolean(K_NOTICE, notice)
                        .putString(K_NOTICE_TITLE, noticeTitle).putString(K_NOTICE_TEXT, noticeText).apply()
                    true
                } else { Log.d("remote", "远程配置返回 ${r.status}"); false }
            } catch (e: Exception) {
                Log.d("remote", "远程配置拉取失败：${e.message}")
                false
            }
            // The callback always runs on the UI thread, for success and failure alike.
            App.onUi { cb(ok) }
        }
    }
}

/** 弹出远程公告（标题 + 正文），每次启动最多一次 */
fun showNotice(act: MainActivity) {
    // The flag is set before the dialog shows, so a second call during the same process returns
    // early. A notice with both title and text blank is skipped without using up that one showing.
    if (RemoteConfig.noticeShown || act.isFinishing) return
    if (RemoteConfig.noticeText.isBlank() && RemoteConfig.noticeTitle.isBlank()) return
    RemoteConfig.noticeShown = true
    AlertDialog.Builder(act)
        .setTitle(RemoteConfig.noticeTitle.ifBlank { "公告" })
        .setMessage(RemoteConfig.noticeText)
        .setPositiveButton("知道了", null)
        .show()
}
