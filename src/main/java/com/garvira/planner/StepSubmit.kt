/*
 * Sends today's planned dish count and reads back the running check-in days. submit() and
 * fetchDays() differ only in the request they build. Both go through call(), which gets a token
 * from AuthApi.ensureAppToken(), runs the request inside App.bg and hands the result to done
 * through App.onUi.
 */
package com.garvira.planner

import android.util.Log
import org.json.JSONObject

/** 打卡 / 步数上报：今天排了几道菜交给账号服务，服务端回累计打卡天数。 */
object StepSubmit {
    fun canSubmit(): Boolean = Account.isLoggedIn()

    /** 今天（周一=0 起算）所有餐位的菜数 */
    fun computeTodayCount(store: Store): Int {
        val day = todayDayIndex()
        // Adds the dish counts of every slot in MEAL_SLOTS for today's day index.
        return MEAL_SLOTS.sumOf { store.dishesAt(day, it).size }
    }

    /** POST /steps；done 在主线程拿到累计天数，失败为 null */
    fun submit(count: Int, done: (Int?) -> Unit) = call(done) { token ->
        Net.postForm("${AuthApi.baseUrl}/steps", AuthApi.bearer(token), mapOf("count" to "$count"), retries = 0)
    }

    /** GET /checkin；done 在主线程拿到累计天数，失败为 null */
    fun fetchDays(done: (Int?) -> Unit) = call(done) { token ->
        Net.get("${AuthApi.baseUrl}/checkin", AuthApi.bearer(token))
    }

    private fun call(done: (Int?) -> Unit, req: (String) -> Net.Result) {
        App.bg {
            val days = try {
                val r = req(AuthApi.ensureAppToken())
                // A non-200 status or any exception gives null. A 200 reply without "days" gives 0
                // through optInt.
                if (r.status == 200) JSONObject(r.text).optInt("days") else { Log.d("steps", "打卡返回 ${r.status}"); null }
            } catch (e: Exception) {
                Log.d("steps", "打卡请求失败：${e.message}")
                null
            }
            App.onUi { done(days) }
        }
    }
}
