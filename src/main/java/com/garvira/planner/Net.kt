/*
 * Wraps HttpURLConnection for GET, form POST and JSON POST, and every public method forwards to
 * call. call builds the connection, writes any body, reads and optionally un-gzips the response,
 * and retries on exceptions, 429 or 5xx. Any other status, or a retryable one on the final
 * attempt, comes back as a Result holding status, body bytes and headers, so callers judge success
 * themselves. If the final attempt throws, call raises an IllegalStateException carrying the last
 * exception's message.
 */
package com.garvira.planner

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPInputStream

// 网络公共层：所有对外 HTTP 统一走这里，基于 HttpURLConnection。
// 统一超时 + 重试：网络异常、429 或 5xx 时按 retries 重试，其余状态码直接返回由调用方判定。
object Net {
    private const val CONNECT_TIMEOUT = 15000
    private const val READ_TIMEOUT = 25000

    /**
     * Header lookup ignores case and returns only the first value for that name. text always
     * decodes as UTF-8, whatever charset the response declares.
     */
    class Result(val status: Int, val body: ByteArray, private val headers: Map<String, List<String>>) {
        val text: String get() = String(body, Charsets.UTF_8)
        fun header(name: String): String? = headers.entries
            .firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    fun get(
        url: String, headers: Map<String, String> = emptyMap(), retries: Int = 2,
        connectTimeoutMs: Int = CONNECT_TIMEOUT, readTimeoutMs: Int = READ_TIMEOUT,
    ): Result = call("GET", url, headers, null, retries, connectTimeoutMs, readTimeoutMs, null)

    fun postForm(
        url: String, headers: Map<String, String> = emptyMap(),
        form: Map<String, String>, retries: Int = 2,
        connectTimeoutMs: Int = CONNECT_TIMEOUT, readTimeoutMs: Int = READ_TIMEOUT,
    ): Result = call("POST", url, headers, form, retries, connectTimeoutMs, readTimeoutMs, null)

    /**
     * Unlike get and postForm, which default to two extra attempts, JSON POSTs default to a single
     * attempt.
     */
    fun postJson(
        url: String, headers: Map<String, String> = emptyMap(),
        json: String, retries: Int = 0,
        connectTimeoutMs: Int = CONNECT_TIMEOUT, readTimeoutMs: Int = READ_TIMEOUT,
    ): Result = call("POST", url, headers, null, retries, connectTimeoutMs, readTimeoutMs, json)

    private fun call(method: String, url: String, headers: Map<String, String>,
                     form: Map<String, String>?, retries: Int,
                     connectTimeoutMs: Int, readTimeoutMs: Int,
                     jsonBody: String?): Result {
        var lastError: Exception? = null
        var attempt = 0
        // retries counts extra attempts, so retries = 2 allows attempts 1 to 3. The wait before
        // the next attempt grows linearly: 500 ms then 1000 ms after exceptions, and 700 ms then
        // 1400 ms after 429 or 5xx.
        while (attempt <= retries) {
            attempt++
            var nextSleep = attempt * 500L
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = connectTimeoutMs
                    readTimeout = readTimeoutMs
                    // Redirects are not followed, so 3xx responses reach the caller as a Result.
                    instanceFollowRedirects = false
                    useCaches = false
                    headers.forEach { (k, v) -> setRequestProperty(k, v) }
                }
                if (form != null) {
                    val bytes = encodeForm(form)
                    conn.doOutput = true
                    // A Content-Type supplied in headers, applied above, takes precedence over
                    // this default.
                    if (conn.getRequestProperty("Content-Type") == null)
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    // Fixed-length mode sends Content-Length without buffering the body, and it
                    // must be set before outputStream is opened.
                    conn.setFixedLengthStreamingMode(bytes.size)
                    conn.outputStream.use { it.write(bytes) }
                } else if (jsonBody != null) {
                    val bytes = jsonBody.toByteArray(Charsets.UTF_8)
                    conn.doOutput = true
                    if (conn.getRequestProperty("Content-Type") == null)
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.setFixedLengthStreamingMode(bytes.size)
                    conn.outputStream.use { it.write(bytes) }
                }
                val status = conn.responseCode
                // For error statuses errorStream may be null, and the body is then empty.
                var bytes = (if (status in 200..299) conn.inputStream else conn.errorStream)
                    ?.use { readAll(it) } ?: ByteArray(0)
                // 响应头声明 gzip 时自行解压；解压失败则保留原始字节。
                if (conn.getHeaderField("Content-Encoding")?.contains("gzip", true) == true && bytes.size > 2) {
                    try { bytes = GZIPInputStream(ByteArrayInputStream(bytes)).use { readAll(it) } } catch (_: Exception) {}
                }
                val hdrs = HashMap<String, List<String>>()
                // HttpURLConnection lists the status line under a null key, and it is dropped
                // here.
                for ((k, v) in conn.headerFields) if (k != null) hdrs[k] = v
                conn.disconnect()
                // 429/5xx 且还有重试次数时等待后重试；其余状态码直接返回由调用方判定。
                if ((status == 429 || status in 500..599) && attempt <= retries) {
                    nextSleep = attempt * 700L
                } else {
                    return Result(status, bytes, hdrs)
                }
            } catch (e: Exception) {
                lastError = e
            }
            if (attempt <= retries) Thread.sleep(nextSleep)
        }
        throw IllegalStateException("网络请求失败：${lastError?.message ?: "未知错误"}")
    }

    private fun encodeForm(form: Map<String, String>): ByteArray {
        val sb = StringBuilder()
        form.forEach { (k, v) ->
            if (sb.isNotEmpty()) sb.append('&')
            // Keys and values are URL-encoded as UTF-8 and joined with &, e.g. a = "x y" and b =
            // "1" give a=x+y&b=1.
            sb.append(URLEncoder.encode(k, "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"))
        }
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    private fun readAll(inp: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var n: Int
        // Copies in 8 KB chunks until read returns no more bytes.
        while (inp.read(buf).also { n = it } > 0) out.write(buf, 0, n)
        return out.toByteArray()
    }
}
