/*
 * Talks to the account service through Net and turns every outcome into either a parsed result or
 * an AuthException whose message is a short error code. Each request passes through call, which
 * maps a thrown IllegalStateException to the network code and a non-2xx reply to the body's error
 * field or http_<status>. json and auth then parse the body and require a token. ensureAppToken
 * reuses the stored token until Account reports it expiring, then logs in again with the
 * remembered password. The friendly…Error functions map codes to messages, and common covers the
 * codes that every screen shares.
 */
package com.garvira.planner

import android.util.Base64
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 账号服务客户端：图形验证码、注册、登录、令牌续期、绑定二维码与绑定状态。
 * HTTP 统一走 [Net]；失败一律抛 [AuthException]，message 为服务端错误码（网络不通时为 "network"），
 * 由 friendly…Error 转成给用户看的中文。
 */
object AuthApi {
    /** 账号服务地址：启动参数 -Dgarvira.service 可改（本机替身、测试），默认正式服务 */
    var baseUrl: String = System.getProperty("garvira.service") ?: "https://account.example/api"

    class AuthException(msg: String) : Exception(msg)

    class Captcha(val key: String, val png: ByteArray)
    class AuthResult(val appToken: String, val userId: String, val appTtl: Int)
    class BindStatus(val bound: Boolean, val displayName: String)

    private const val NETWORK = "network"
    private const val K_BIND_REPORTED = "bindReported"

    fun fetchCaptcha(): Captcha {
        val o = json(call { Net.get("$baseUrl/captcha") })
        // A missing or malformed png field decodes to an empty array instead of failing, so the
        // caller still gets the key.
        val png = try { Base64.decode(o.optString("png"), Base64.DEFAULT) } catch (_: IllegalArgumentException) { ByteArray(0) }
        return Captcha(o.optString("key"), png)
    }

    /** 注册成功即返回登录令牌。验证码一次有效，所以不重试。 */
    fun register(email: String, pwd: String, captchaKey: String, code: String, invite: String): AuthResult {
        val form = mapOf("email" to email, "password" to pwd, "captchaKey" to captchaKey, "code" to code, "invite" to invite)
        // retries = 0 stops a resend from spending the one-use captcha. The REG event is recorded
        // only after auth has accepted a non-empty token.
        val r = auth(json(call { Net.postForm("$baseUrl/register", form = form, retries = 0) }))
        Stats.event(Stats.Event.REG)
        return r
    }

    fun login(email: String, pwd: String): AuthResult =
        auth(json(call { Net.postForm("$baseUrl/login", form = mapOf("email" to email, "password" to pwd)) }))

    /** 取本机令牌；快到期时用记住的账号密码重新登录并保存新令牌 */
    fun ensureAppToken(): String {
        if (!Account.isLoggedIn()) throw AuthException("unauthorized")
        if (!Account.appTokenExpiringSoon()) return Account.appToken()
        val email = Account.getString(Account.K_USER_EMAIL)
        // The password is reused only when the remembered account is the same email that holds the
        // token. Otherwise pwd is empty and the next line reports token_expired.
        val pwd = if (Account.rememberedEmail() == email) Account.rememberedPassword() else ""
        if (email.isEmpty() || pwd.isEmpty()) throw AuthException("token_expired")
        val r = try { login(email, pwd) } catch (e: AuthException) {
            // 密码已在别处改掉：按登录过期处理
            throw if (e.message == "bad_credentials") AuthException("token_expired") else e
        }
        Account.saveAuth(email, pwd, r.appToken, r.userId, r.appTtl, remember = false)
        return r.appToken
    }

    /** 绑定二维码 PNG */
    fun bindQrcode(token: String, userId: String): ByteArray =
        call { Net.get("$baseUrl/bind/qrcode?userId=${enc(userId)}", bearer(token)) }.body

    /** 查绑定状态；首次查到已绑定时上报一次 BIND（按账号记在本机，之后的查询不再报） */
    fun checkBindStatus(userId: String): BindStatus {
        val o = json(call { Net.get("$baseUrl/bind/status?userId=${enc(userId)}") })
        val bound = o.optBoolean("bound", false)
        // K_BIND_REPORTED keeps the last userId reported, so each new account on the device
        // reports BIND once. Switching back to an earlier account reports it again, because the
        // stored id has changed.
        if (bound && Account.getString(K_BIND_REPORTED) != userId) {
            Account.putString(K_BIND_REPORTED, userId)
            Stats.event(Stats.Event.BIND)
        }
        return BindStatus(bound, o.optString("displayName").ifEmpty { "微信" })
    }

    fun friendlyLoginError(msg: String): String = when (msg) {
        "bad_credentials" -> "账号或密码不正确"
        "bad_request" -> "请填写正确的账号和密码"
        else -> common(msg) ?: "登录失败，请稍后重试"
    }

    fun friendlyRegisterError(msg: String): String = when (msg) {
        "email_taken" -> "该邮箱已注册"
        "captcha_wrong" -> "验证码错误"
        "password_short" -> "密码至少 8 位"
        "invite_invalid" -> "邀请码无效，请核对或留空"
        "bad_request" -> "请检查邮箱和密码（密码 8~64 位）"
        else -> common(msg) ?: "注册失败，请稍后重试"
    }

    fun friendlyBindError(msg: String): String = common(msg) ?: "查询绑定状态失败，请稍后重试"

    fun friendlyQrError(msg: String): String = common(msg) ?: "二维码生成失败，请稍后重试"

    private fun common(msg: String): String? = when (msg) {
        NETWORK -> "网络连接失败，请检查网络后重试"
        "unauthorized" -> "请先登录"
        "token_expired" -> "登录已过期，请重新登录"
        "not_found" -> "账号不存在，请重新登录"
        else -> null
    }

    // ---- 内部 ----

    private fun call(req: () -> Net.Result): Net.Result {
        val r = try { req() } catch (_: IllegalStateException) { throw AuthException(NETWORK) }
        if (r.status !in 200..299) {
            // An error body that is not JSON, or that has no error field, falls back to
            // http_<status>. For example, a bare 503 becomes http_503, which common does not map,
            // so the caller's default message is shown.
            val code = try { JSONObject(r.text).optString("error") } catch (_: JSONException) { "" }
            throw AuthException(code.ifEmpty { "http_${r.status}" })
        }
        return r
    }

    private fun json(r: Net.Result): JSONObject =
        try { JSONObject(r.text) } catch (_: JSONException) { throw AuthException("bad_response") }

    private fun auth(o: JSONObject): AuthResult {
        val token = o.optString("appToken")
        if (token.isEmpty()) throw AuthException("bad_response")
        return AuthResult(token, o.optString("userId"), o.optInt("appTtl", 0))
    }

    fun bearer(token: String) = mapOf("Authorization" to "Bearer $token")

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
