/*
 * Keeps login state and a local list of grocery spending records in one private SharedPreferences
 * file. Every value, flags included, is stored as a string, so checks compare against text such as
 * "true" or "1". Grocery records are one JSON array under a single key. Each change reads the
 * whole list, edits it in memory and writes it back through saveGrocery. Totals and month or year
 * lists are recomputed from that array on every call.
 */
package com.garvira.planner

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

/** 账号与本地记账数据（存本机 SharedPreferences） */
object Account {
  private const val FILE = "garvira-account"
  /**
   * Resolved on first access, so App.ctx is only touched when a method here first runs.
   */
  private val prefs by lazy { App.ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE) }

  // SharedPreferences 键名
  const val K_IS_LOGGED_IN = "isLoggedIn"
  const val K_USER_NICKNAME = "userNickname"
  const val K_USER_EMAIL = "userEmail"
  const val K_USER_PASSWORD = "userPassword"
  const val K_APP_TOKEN = "appToken"
  const val K_USER_ID = "userId"
  const val K_TOKEN_EXPIRE = "tokenExpire"
  const val K_LOGIN_EMAIL = "loginEmail"
  const val K_LOGIN_PASSWORD = "loginPassword"
  const val K_INVITE_USED = "inviteUsed"
  const val K_IS_GUEST = "isGuest"
  const val K_BIND_WECHAT = "bindWechat"
  private const val K_GROCERY = "grocerySpends"

  /** 一条买菜记账记录 */
  data class GroceryRecord(
    val id: Long = 0L,
    val amount: Double = 0.0,
    val time: Long = 0L,
    val synced: Boolean = false
  )

  /**
   * Missing keys read as an empty string, so callers test for "" rather than null.
   */
  fun getString(key: String): String = prefs.getString(key, "") ?: ""

  fun putString(key: String, value: String) =
    prefs.edit().putString(key, value).apply()

  /**
   * All keys go in one editor and a single apply, so they are removed together.
   */
  fun removeKeys(keys: List<String>) {
    val editor = prefs.edit()
    keys.forEach { editor.remove(it) }
    editor.apply()
  }

  fun isLoggedIn(): Boolean = getString(K_IS_LOGGED_IN) == "true"

  /** 写入账号登录信息；appTtl 为令牌有效秒数；密码只在 remember 时随登录邮箱存一份 */
  fun saveAuth(email: String, password: String, appToken: String, userId: String, appTtl: Int = 0, remember: Boolean = true) =
    prefs.edit().run {
      putString(K_IS_GUEST, "false")
      putString(K_IS_LOGGED_IN, "true")
      putString(K_USER_EMAIL, email)
      // Any value under K_USER_PASSWORD is cleared; the password is kept only under
      // K_LOGIN_PASSWORD, and only when remember is true.
      remove(K_USER_PASSWORD)
      putString(K_APP_TOKEN, appToken)
      putString(K_USER_ID, userId)
      // Expiry is stored one minute early: appTtl 3600 gives now + 3,600,000 − 60,000 = now +
      // 3,540,000 ms. With appTtl 0 or less, the previous expiry is left as it was.
      if (appTtl > 0) putString(K_TOKEN_EXPIRE, (System.currentTimeMillis() + appTtl * 1000L - 60_000L).toString())
      if (remember) {
        putString(K_LOGIN_EMAIL, email)
        putString(K_LOGIN_PASSWORD, password)
      }
      apply()
    }

  fun rememberedEmail(): String = getString(K_LOGIN_EMAIL)
  fun rememberedPassword(): String = getString(K_LOGIN_PASSWORD)

  fun appToken(): String = getString(K_APP_TOKEN)
  fun userId(): String = getString(K_USER_ID)

  /** 是否已用过试用邀请码（按本机标记） */
  fun inviteUsed(): Boolean = getString(K_INVITE_USED) == "1"
  fun markInviteUsed() = putString(K_INVITE_USED, "1")

  /** appToken 是否快到期（提前 marginMs 判断） */
  fun appTokenExpiringSoon(marginMs: Long = 0): Boolean {
    // A missing or non-numeric expiry counts as not expiring.
    val exp = getString(K_TOKEN_EXPIRE).toLongOrNull() ?: return false
    // With marginMs 300,000 this is true from five minutes before the stored expiry onward.
    return exp > 0 && System.currentTimeMillis() + marginMs >= exp
  }

  fun markWechatBound(bound: Boolean) = putString(K_BIND_WECHAT, if (bound) "微信（扫码接入）" else "")

  /**
   * The remembered login email and password, the invite mark and grocery records stay in place.
   */
  fun signOutKeepData() {
    removeKeys(listOf(K_IS_LOGGED_IN, K_USER_NICKNAME, K_USER_EMAIL, K_USER_PASSWORD,
      K_APP_TOKEN, K_USER_ID, K_TOKEN_EXPIRE, K_IS_GUEST, K_BIND_WECHAT))
  }

  /**
   * Same as signOutKeepData, plus the remembered login email and password; grocery records and the
   * invite mark stay.
   */
  fun deleteAccount() {
    removeKeys(listOf(K_IS_LOGGED_IN, K_USER_NICKNAME, K_USER_EMAIL, K_USER_PASSWORD,
      K_APP_TOKEN, K_USER_ID, K_TOKEN_EXPIRE, K_IS_GUEST, K_BIND_WECHAT, K_LOGIN_EMAIL, K_LOGIN_PASSWORD))
  }

  /** 买菜记账：返回分配的 id（即时间戳） */
  fun addGrocerySpend(amount: Double, time: Long = System.currentTimeMillis()): Long {
    val list = groceryList().toMutableList()
    // New records go to the front with id equal to the timestamp and start unsynced.
    list.add(0, GroceryRecord(time, amount, time, false))
    saveGrocery(list)
    return time
  }

  fun setGroceryList(list: List<GroceryRecord>) = saveGrocery(list)

  private fun saveGrocery(list: List<GroceryRecord>) {
    val arr = JSONArray()
    // Only the first 200 are written; since new records enter at index 0, adding to a full list of
    // 200 drops the last one.
    list.take(200).forEach {
      arr.put(JSONObject()
        .put("id", it.id).put("a", it.amount).put("t", it.time)
        .put("s", if (it.synced) 1 else 0))
    }
    putString(K_GROCERY, arr.toString())
  }

  fun groceryList(): List<GroceryRecord> {
    val raw = getString(K_GROCERY).ifEmpty { return emptyList() }
    // A parse error in any entry makes the whole list read as empty.
    return try {
      val arr = JSONArray(raw)
      (0 until arr.length()).map {
        val o = arr.getJSONObject(it)
        // 兼容旧数据（无 id 字段）：回退用时间戳作 id
        val id = if (o.has("id")) o.optLong("id", 0L) else o.optLong("t", 0L)
        GroceryRecord(id, o.optDouble("a", 0.0), o.optLong("t", 0L), o.optInt("s", 0) == 1)
      }
    } catch (_: Exception) { emptyList() }
  }

  /** 标记某条记录同步成功 */
  fun markGrocerySynced(id: Long): Boolean {
    val list = groceryList().toMutableList()
    val idx = list.indexOfFirst { it.id == id }
    if (idx < 0) return false
    // An already synced record counts as success without rewriting storage.
    if (list[idx].synced) return true
    list[idx] = list[idx].copy(synced = true)
    saveGrocery(list)
    return true
  }

  fun groceryTotal(): Double = groceryList().sumOf { it.amount }

  /**
   * monthKey must use fmtMonth's zero-padded year-month form, such as "YYYY-03" for March.
   */
  fun groceryMonthTotal(monthKey: String): Double =
    groceryList().filter { fmtMonth(it.time) == monthKey }.sumOf { it.amount }
  fun groceryYearTotal(year: Int): Double =
    groceryList().filter { yearOf(it.time) == year }.sumOf { it.amount }
  /**
   * Zero padding makes descending string order put the newest month first.
   */
  fun groceryMonths(): List<String> =
    groceryList().map { fmtMonth(it.time) }.distinct().sortedDescending()
  fun groceryYears(): List<Int> =
    groceryList().map { yearOf(it.time) }.distinct().sortedDescending()

  fun removeGrocery(id: Long): Boolean {
    val list = groceryList().toMutableList()
    // Removes every record with this id and reports whether anything was removed.
    val n = list.size; list.removeAll { it.id == id }
    return if (list.size != n) { saveGrocery(list); true } else false
  }
  fun updateGrocery(rec: GroceryRecord): Boolean {
    val list = groceryList().toMutableList()
    val i = list.indexOfFirst { it.id == rec.id }
    return if (i >= 0) { list[i] = rec; saveGrocery(list); true } else false
  }

  private fun fmtMonth(t: Long): String {
    // Uses the device's default time zone, so the month a record falls in can differ across time
    // zones.
    val c = Calendar.getInstance().apply { time = Date(t) }
    return "%04d-%02d".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
  }
  private fun yearOf(t: Long): Int = Calendar.getInstance().apply { time = Date(t) }.get(Calendar.YEAR)
}
