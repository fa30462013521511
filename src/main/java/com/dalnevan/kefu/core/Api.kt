/*
 * Wraps the customer-service backend as blocking HTTP calls that each return the parsed JSON
 * reply. Every endpoint method builds a relative path or full URL, plus an optional JSON body, and
 * hands it to call. call picks the verb, runs the request on one shared OkHttp client and turns
 * any non-2xx reply into a KefuException. The agent token travels in the query string for GET and
 * DELETE, and in the body for POST and PUT. execute() blocks the calling thread, so callers must
 * run these calls off the Android main thread.
 */
package com.dalnevan.kefu.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * 后端 API 封装。
 * agent 通道用 atoken 鉴权。
 */
object Api {
    /** kefu.backend (a JVM system property such as http://127.0.0.1:PORT) points all three at one backend. */
    private val backend: String? = System.getProperty("kefu.backend")
    val BASE = backend ?: "https://chat.service-desk.example" // 客服/聊天后端
    val ADMIN_BASE = backend?.let { "$it/admin/api" } ?: "https://admin.service-desk.example/api" // 扫码登录
    val WS = backend?.let { it.replaceFirst("http", "ws") + "/ws/agent" } ?: "wss://chat.kefu.example/ws/agent"
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by all calls, with a 12 s connect and 25 s read timeout. Timeouts and
     * network failures come out of execute() as IOExceptions, not as KefuException.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Tokens are encoded before going into query strings so characters like + or & cannot break
     * the query.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        // Paths starting with "http" are used as is, as qrApprove does with ADMIN_BASE. Any other
        // path is appended to BASE, so "/api/agent/me?..." becomes BASE + "/api/agent/me?...".
        val b = Request.Builder().url(if (path.startsWith("http")) path else BASE + path)
        // POST and PUT always send a body, an empty {} if none is given. Any other method string
        // falls back to GET.
        when (method) {
            "POST" -> b.post((body ?: JSONObject()).toString().toRequestBody(JSON))
            "PUT" -> b.put((body ?: JSONObject()).toString().toRequestBody(JSON))
            "DELETE" -> b.delete()
            else -> b.get()
        }
        // use closes the response even when the error branch throws.
        http.newCall(b.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A reply that is not a JSON object, such as an HTML error page, becomes {"msg": first
            // 300 chars}. An error still gets a readable message, and a successful reply of this
            // kind is returned as that wrapper.
            val obj = try { JSONObject(text) } catch (_: Exception) { JSONObject().put("msg", text.take(300)) }
            if (!resp.isSuccessful) {
                // 优先 msg，其次 detail
                val msg = obj.optString("msg").ifBlank { obj.optString("detail").ifBlank { "HTTP ${resp.code}" } }
                // If neither field is set, the message is, for example, "HTTP 502". The status
                // code is kept on the exception for callers.
                throw KefuException(resp.code, msg)
            }
            return obj
        }
    }

    fun appVersion(): JSONObject =
        call("GET", "/api/app/version")

    // ===== 扫码登录 =====
    /** 用 atoken 批准扫码登录请求 */
    fun qrApprove(secret: String, atoken: String): JSONObject =
        call("POST", "$ADMIN_BASE/auth/qr/approve", JSONObject().put("secret", secret).put("atoken", atoken))

    // ===== 手机验证码登录 =====
    fun sendCode(phone: String): JSONObject =
        call("POST", "/api/agent/code", JSONObject().put("phone", phone))

    fun login(phone: String, code: String): JSONObject =
        call("POST", "/api/agent/login", JSONObject().put("phone", phone).put("code", code))

    fun logout(atoken: String): JSONObject =
        call("POST", "/api/agent/logout", JSONObject().put("atoken", atoken))

    fun me(atoken: String): JSONObject =
        call("GET", "/api/agent/me?atoken=${enc(atoken)}")

    fun sessions(atoken: String): JSONObject =
        call("GET", "/api/agent/sessions?limit=100&atoken=${enc(atoken)}")

    fun overview(atoken: String): JSONObject =
        call("GET", "/api/agent/overview?atoken=${enc(atoken)}")

    /**
     * Limits are fixed here: 200 messages per session, against 100 sessions in sessions().
     */
    fun messages(atoken: String, sessionId: Int): JSONObject =
        call("GET", "/api/messages?limit=200&session_id=$sessionId&atoken=${enc(atoken)}")

    /** 会话日志 */
    fun logs(atoken: String, limit: Int = 300): JSONObject =
        call("GET", "/api/agent/logs?limit=$limit&atoken=${enc(atoken)}")

    fun reply(atoken: String, sessionId: Int, content: String, agentName: String): JSONObject =
        call("POST", "/api/agent/reply", JSONObject().put("atoken", atoken).put("session_id", sessionId).put("content", content).put("agent_name", agentName))

    /**
     * url is a file URL, such as the one upload returns. seconds is sent alongside kind unchanged.
     */
    fun media(atoken: String, sessionId: Int, kind: String, url: String, seconds: Int, agentName: String): JSONObject =
        call("POST", "/api/agent/media", JSONObject().put("atoken", atoken).put("session_id", sessionId).put("kind", kind).put("url", url).put("seconds", seconds).put("agent_name", agentName))

    fun recall(atoken: String, id: Long): JSONObject =
        call("POST", "/api/msg/recall", JSONObject().put("atoken", atoken).put("id", id))

    fun closeSession(atoken: String, sessionId: Int): JSONObject =
        call("POST", "/api/close_session", JSONObject().put("atoken", atoken).put("session_id", sessionId))

    // 快捷回复
    fun quickList(atoken: String): JSONObject =
        call("GET", "/api/quick_replies?atoken=${enc(atoken)}")

    fun quickAdd(atoken: String, content: String): JSONObject =
        call("POST", "/api/quick_replies", JSONObject().put("atoken", atoken).put("content", content))

    fun quickUpdate(atoken: String, id: Int, content: String): JSONObject =
        call("PUT", "/api/quick_replies/$id", JSONObject().put("atoken", atoken).put("content", content))

    /**
     * DELETE carries no body in call, so the token must go in the query string.
     */
    fun quickDelete(atoken: String, id: Int): JSONObject =
        call("DELETE", "/api/quick_replies/$id?atoken=${enc(atoken)}")

    fun quickMove(atoken: String, id: Int, dir: String): JSONObject =
        call("POST", "/api/quick_replies/$id/move", JSONObject().put("atoken", atoken).put("dir", dir))

    /** 上传：返回文件 URL */
    fun upload(kind: String, ext: String, b64: String, seconds: Int = 0): String =
        call("POST", "/api/upload", JSONObject().put("kind", kind).put("ext", ext).put("data_b64", b64).put("seconds", seconds))
            .optString("url")
}
