/*
 * Fetches this account's ad-free expiry from the account service using a bearer app token, and
 * passes it to AdFree. A non-200 status or any exception is only logged.
 */
package com.garvira.planner

import android.util.Log
import org.json.JSONObject

/** 邀请奖励：向账号服务拉取本账号的免广告到期时间，交给 [AdFree]。 */
object InviteApi {
    /** 后台线程调用；未登录或失败时什么都不改，也不抛出 */
    fun refreshFree() {
        if (!Account.isLoggedIn()) return
        try {
            val token = AuthApi.ensureAppToken()
            val r = Net.get("${AuthApi.baseUrl}/free", AuthApi.bearer(token))
            if (r.status != 200) { Log.d("invite", "免广告查询返回 ${r.status}"); return }
            // When the JSON has no freeUntil field, 0 is passed on.
            AdFree.updateFromServer(JSONObject(r.text).optLong("freeUntil", 0L))
        } catch (e: Exception) {
            Log.d("invite", "免广告查询失败：${e.message}")
        }
    }
}
