/*
 * Stand-in (替身) of the 章鱼宝盒 account service, for the start and the tests only.
 * It is NOT the real service: a small HTTP server on 127.0.0.1 that keeps everything in memory
 * and follows the protocol in the project's SERVICE notes (captcha, register, login, tokens with a
 * lifetime, invite days, bind QR + a tester's "scan" request, remote switches, steps, grocery).
 * It also takes the app's anonymous stats (POST /stats, form d, e, n), counts them per event and
 * prints a line such as "stats: open ×1" for each.
 *
 * Mark a bind QR as scanned by hand:
 *   curl -d userId=<userId> -d name=小明 <url>/bind/scan
 * Turn the remote switches (ads, notice, noticeTitle, noticeText) by hand:
 *   curl -d notice=true -d noticeTitle=公告 -d noticeText=… <url>/config
 */
package com.garvira.planner.stub

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Base64
import java.util.Random
import java.util.UUID
import javax.imageio.ImageIO

class AccountServer private constructor(private val http: HttpServer) {

    /** Base address to put into AuthApi.baseUrl, e.g. http://127.0.0.1:PORT */
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    @Volatile var tokenTtlSec = 7200
    @Volatile var inviteDays = 7

    // Remote switches served by GET /config.
    @Volatile var ads = true
    @Volatile var notice = false
    @Volatile var noticeTitle = "公告"
    @Volatile var noticeText = ""

    private class User(val id: String, val email: String, val password: String) {
        var freeUntil = 0L          // epoch seconds
        var boundName = ""          // "" = not bound
        val stepDays = HashSet<String>()
        val grocery = ArrayList<String>()
    }
    private class Token(val userId: String, val expiresAt: Long)

    private val lock = Any()
    private val rnd = Random()
    private val captchas = HashMap<String, String>()     // key -> code, removed on first check
    private val users = HashMap<String, User>()          // by email
    private val byId = HashMap<String, User>()
    private val tokens = HashMap<String, Token>()
    private var nextId = 100001
    private val stats = HashMap<String, Int>()           // event -> count received

    /** For tests: how many of [event] the stats endpoint has received. */
    fun statsOf(event: String): Int = synchronized(lock) { stats[event] ?: 0 }

    /** For tests: the code a captcha image shows (the app never sees it). */
    fun captchaCodeOf(key: String): String? = synchronized(lock) { captchas[key] }

    fun stop() = http.stop(0)

    // Sign-in failures answer 403, not 401: the JDK's HttpURLConnection drops the body of a 401
    // to a streamed POST, and the client needs the error code in it.
    private class Fail(val status: Int, val code: String) : Exception(code)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val q = parse(ex.requestURI.rawQuery)
            val form = if (ex.requestMethod == "POST") parse(String(ex.requestBody.readBytes(), Charsets.UTF_8)) else emptyMap()
            val out: Any = synchronized(lock) {
                when ("${ex.requestMethod} $path") {
                    "GET /captcha" -> captcha()
                    "POST /register" -> register(form)
                    "POST /login" -> login(form)
                    "GET /free" -> JSONObject().put("freeUntil", authed(ex).freeUntil)
                    "GET /bind/qrcode" -> bindQr(authed(ex), q["userId"].orEmpty())
                    "GET /bind/status" -> user(q["userId"]).let {
                        JSONObject().put("bound", it.boundName.isNotEmpty()).put("displayName", it.boundName)
                    }
                    "POST /bind/scan" -> user(form["userId"]).let {
                        it.boundName = form["name"].orEmpty().ifBlank { "微信用户" }
                        JSONObject().put("ok", true)
                    }
                    "GET /config" -> JSONObject().put("ads", ads).put("notice", notice)
                        .put("noticeTitle", noticeTitle).put("noticeText", noticeText)
                    "POST /config" -> {   // the tester turns switches on and off
                        form["ads"]?.let { ads = it == "true" }; form["notice"]?.let { notice = it == "true" }
                        form["noticeTitle"]?.let { noticeTitle = it }; form["noticeText"]?.let { noticeText = it }
                        JSONObject().put("ok", true)
                    }
                    "POST /steps" -> authed(ex).let {
                        if (form["count"]?.toIntOrNull() == null) throw Fail(400, "bad_request")
                        it.stepDays.add(LocalDate.now().toString())
                        JSONObject().put("ok", true).put("days", it.stepDays.size)
                    }
                    "GET /checkin" -> JSONObject().put("days", authed(ex).stepDays.size)
                    "POST /grocery" -> authed(ex).let {
                        val amount = form["amount"]?.toDoubleOrNull()
                        if (form["id"].isNullOrEmpty() || amount == null) throw Fail(400, "bad_request")
                        it.grocery.add("${form["id"]},$amount,${form["time"].orEmpty()}")
                        JSONObject().put("ok", true)
                    }
                    "POST /stats" -> {
                        val e = form["e"].orEmpty()
                        if (form["d"].isNullOrEmpty() || e.isEmpty()) throw Fail(400, "bad_request")
                        println("stats: $e ×${stats.merge(e, form["n"]?.toIntOrNull() ?: 1, Int::plus)}")
                        JSONObject().put("ok", true)
                    }
                    else -> throw Fail(404, "not_found")
                }
            }
            if (out is ByteArray) send(ex, 200, "image/png", out)
            else send(ex, 200, "application/json; charset=utf-8", out.toString().toByteArray())
        } catch (f: Fail) {
            send(ex, f.status, "application/json; charset=utf-8", JSONObject().put("error", f.code).toString().toByteArray())
        } catch (e: Exception) {
            send(ex, 500, "application/json; charset=utf-8", """{"error":"server"}""".toByteArray())
        }
    }

    private fun captcha(): JSONObject {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = (1..4).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
        val key = UUID.randomUUID().toString()
        captchas[key] = code
        val img = BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(0xF2F5EF); g.fillRect(0, 0, 120, 44)
        g.stroke = BasicStroke(1.5f)
        repeat(4) {
            g.color = Color(150 + rnd.nextInt(80), 150 + rnd.nextInt(80), 150 + rnd.nextInt(80))
            g.drawLine(rnd.nextInt(120), rnd.nextInt(44), rnd.nextInt(120), rnd.nextInt(44))
        }
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 28)
        code.forEachIndexed { i, ch ->
            g.color = Color(rnd.nextInt(90), 60 + rnd.nextInt(80), rnd.nextInt(90))
            g.drawString(ch.toString(), 10 + i * 26, 32 + rnd.nextInt(5))
        }
        g.dispose()
        return JSONObject().put("key", key).put("png", Base64.getEncoder().encodeToString(png(img)))
    }

    private fun register(f: Map<String, String>): JSONObject {
        val expected = captchas.remove(f["captchaKey"].orEmpty())
        if (expected == null || !expected.equals(f["code"].orEmpty().trim(), ignoreCase = true)) throw Fail(400, "captcha_wrong")
        val email = f["email"].orEmpty().trim()
        val pwd = f["password"].orEmpty()
        if (email.isEmpty()) throw Fail(400, "bad_request")
        if (pwd.length < 8) throw Fail(400, "password_short")
        if (pwd.length > 64) throw Fail(400, "bad_request")
        if (users.containsKey(email)) throw Fail(400, "email_taken")
        val invite = f["invite"].orEmpty().trim()
        val inviter = if (invite.isEmpty()) null else byId[invite] ?: throw Fail(400, "invite_invalid")
        val u = User((nextId++).toString(), email, pwd)
        users[email] = u; byId[u.id] = u
        if (inviter != null) { addFree(u); addFree(inviter) }
        return issue(u)
    }

    private fun login(f: Map<String, String>): JSONObject {
        val u = users[f["email"].orEmpty().trim()]
        if (u == null || u.password != f["password"]) throw Fail(403, "bad_credentials")
        return issue(u)
    }

    private fun addFree(u: User) {
        val now = System.currentTimeMillis() / 1000
        u.freeUntil = maxOf(u.freeUntil, now) + inviteDays * 86_400L
    }

    private fun issue(u: User): JSONObject {
        val t = UUID.randomUUID().toString().replace("-", "")
        tokens[t] = Token(u.id, System.currentTimeMillis() + tokenTtlSec * 1000L)
        return JSONObject().put("appToken", t).put("userId", u.id).put("appTtl", tokenTtlSec)
    }

    private fun authed(ex: HttpExchange): User {
        val h = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val t = tokens[h.removePrefix("Bearer ").trim()] ?: throw Fail(403, "unauthorized")
        if (System.currentTimeMillis() >= t.expiresAt) throw Fail(403, "token_expired")
        return byId[t.userId] ?: throw Fail(403, "unauthorized")
    }

    private fun user(id: String?): User = byId[id.orEmpty()] ?: throw Fail(404, "not_found")

    private fun bindQr(u: User, userId: String): ByteArray {
        if (userId != u.id) throw Fail(403, "unauthorized")
        val size = 240
        val m = QRCodeWriter().encode("$url/bind/scan?userId=${u.id}", BarcodeFormat.QR_CODE, size, size)
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until size) for (x in 0 until size) img.setRGB(x, y, if (m[x, y]) 0x000000 else 0xFFFFFF)
        return png(img)
    }

    private fun png(img: BufferedImage): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun parse(s: String?): Map<String, String> =
        s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            val k = if (i < 0) it else it.substring(0, i)
            val v = if (i < 0) "" else it.substring(i + 1)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    companion object {
        fun start(port: Int = 0): AccountServer {
            System.setProperty("java.awt.headless", "true")
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val s = AccountServer(http)
            http.createContext("/") { s.handle(it) }
            http.start()
            return s
        }
    }
}
