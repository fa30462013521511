// This file is the stand-in for the app's customer-service backend (HTTP API + agent WebSocket), run on this machine for the tests and the start command.
package com.dalnevan.kefu.stubs

import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** In-memory customer-service backend. All state changes happen under `synchronized(this)`. */
class StandInBackend(dataFile: File = File("stubs/backend.json")) {
    class Agent(val phone: String, val name: String, val role: String, val perms: List<String>)
    class Member(val id: Int, val phone: String, var name: String, var online: Boolean = false)
    class Session(val id: Int, val memberId: Int, val createdAt: String) {
        var status = "open"; var unreadAgent = 0
        var lastMsg = ""; var lastMsgAt = createdAt; var lastMsgId = 0L
    }
    class Message(val id: Long, val sessionId: Int, val sender: String, val agentName: String, val content: String,
                  val kind: String?, val url: String?, val seconds: Int, val createdAt: String)
    class QuickReply(val id: Int, var content: String)
    class LogEntry(val id: Int, val event: String, val memberId: Int, val detail: String, val createdAt: String)

    private class Fail(val status: Int, msg: String) : Exception(msg)

    private val random = SecureRandom()
    private val server = MockWebServer()
    private var base = ""
    private val data = JSONObject(dataFile.readText())
    private val agents = data.getJSONArray("agents").objects().map {
        Agent(it.getString("phone"), it.getString("name"), it.optString("role", "agent"), it.optJSONArray("perms").strings())
    }
    private val version = data.getJSONObject("version")
    private val tokens = HashMap<String, Agent>()
    private val pendingQr = HashSet<String>()
    private var nextMessageId = 1L
    private var nextLogId = 1
    private var nextQuickId = 1
    private var nextUpload = 1

    // Read-only live views for the tests; the backing collections are safe to read from any thread.
    private val codeMap = ConcurrentHashMap<String, String>()
    val codes: Map<String, String> = Collections.unmodifiableMap(codeMap)
    private val memberList = CopyOnWriteArrayList<Member>()
    val members: List<Member> = Collections.unmodifiableList(memberList)
    private val sessionList = CopyOnWriteArrayList<Session>()
    val sessions: List<Session> = Collections.unmodifiableList(sessionList)
    private val messageList = CopyOnWriteArrayList<Message>()
    val messages: List<Message> = Collections.unmodifiableList(messageList)
    private val quickList = CopyOnWriteArrayList<QuickReply>()
    val quickReplies: List<QuickReply> = Collections.unmodifiableList(quickList)
    private val logList = CopyOnWriteArrayList<LogEntry>()
    val logs: List<LogEntry> = Collections.unmodifiableList(logList)
    private val approvedSet = ConcurrentHashMap.newKeySet<String>()
    val approvedQr: Set<String> = Collections.unmodifiableSet(approvedSet)
    private val fileMap = ConcurrentHashMap<String, ByteArray>()
    val uploads: Map<String, ByteArray> = Collections.unmodifiableMap(fileMap)
    private val socketList = CopyOnWriteArrayList<WebSocket>()
    val sockets: List<WebSocket> = Collections.unmodifiableList(socketList)
    @Volatile var pings = 0
        private set

    init {
        data.optJSONArray("members")?.objects()?.forEach { memberSays(it.getString("phone"), it.getString("says"), it.optString("name")) }
    }

    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                synchronized(this@StandInBackend) { route(request) }
            } catch (f: Fail) {
                json(JSONObject().put("msg", f.message), f.status)
            } catch (e: JSONException) {
                json(JSONObject().put("msg", "请求格式错误"), 400)
            } catch (e: Exception) {
                json(JSONObject().put("msg", "服务器错误：$e"), 500)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        base = "http://127.0.0.1:${server.port}"
        return base
    }

    fun shutdown() {
        dropSockets()
        server.shutdown()
    }

    /** The customer entry: a member (found or created by phone) sends a text; returns the session id. */
    fun memberSays(phone: String, content: String, name: String = ""): Int = memberMessage(phone, content, name).sessionId

    @Synchronized fun newQrSecret(): String = token().also { pendingQr += it }

    @Synchronized fun setVersion(code: Int, name: String, force: Boolean) {
        version.put("code", code).put("name", name).put("force", force)
    }

    /** Simulates a network drop: closes each agent socket's connection under it, without a close handshake. */
    @Synchronized fun dropSockets() {
        for (ws in socketList.toList()) {
            try {
                val streams = RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }.get(ws)
                (streams as RealWebSocket.Streams).source.close() // closes the TCP socket: both ends see a failure
            } catch (e: Exception) {
                ws.close(1001, "dropped")
            }
        }
        socketList.clear()
    }

    // ---- state changes ----

    @Synchronized private fun memberMessage(phone: String, content: String, name: String): Message {
        if (phone.isBlank() || content.isBlank()) throw Fail(400, "手机号和内容不能为空")
        val member = memberList.find { it.phone == phone }
            ?: Member(memberList.size + 1, phone, name.ifBlank { "访客" + phone.takeLast(4) }).also { memberList += it }
        if (name.isNotBlank()) member.name = name
        member.online = true
        val session = sessionList.filter { it.memberId == member.id && it.status == "open" }.maxByOrNull { it.id }
            ?: Session(sessionList.size + 1, member.id, now()).also { sessionList += it }
        val msg = addMessage(session, "user", "", content, null, null, 0)
        session.unreadAgent++
        log("message", member.id, content)
        push(JSONObject().put("type", "msg").put("id", msg.id).put("session_id", session.id).put("sender", "user")
            .put("content", content).put("created_at", msg.createdAt).put("member_name", member.name).put("member_phone", member.phone))
        return msg
    }

    /** Agent text (no "kind") or media message; used by /api/agent/reply, /api/agent/media and the socket's "reply". */
    @Synchronized private fun agentSays(agent: Agent, body: JSONObject, media: Boolean): Message {
        val session = sessionList.find { it.id == body.optInt("session_id") } ?: throw Fail(404, "会话不存在")
        val name = body.optString("agent_name").ifBlank { agent.name }
        val msg = if (!media) {
            val content = body.optString("content")
            if (content.isBlank()) throw Fail(400, "内容不能为空")
            addMessage(session, "agent", name, content, null, null, 0)
        } else {
            val kind = body.optString("kind").ifBlank { "image" }
            val url = body.optString("url")
            val seconds = body.optInt("seconds")
            if (url.isBlank()) throw Fail(400, "缺少文件地址")
            val content = if (kind == "voice") "<!--voice-->$url|$seconds" else "<!--img-->$url"
            addMessage(session, "agent", name, content, kind, url, seconds)
        }
        log("reply", session.memberId, msg.content)
        return msg
    }

    private fun addMessage(s: Session, sender: String, agentName: String, content: String, kind: String?, url: String?, seconds: Int): Message {
        val m = Message(nextMessageId++, s.id, sender, agentName, content, kind, url, seconds, now())
        messageList += m
        s.lastMsg = content; s.lastMsgAt = m.createdAt; s.lastMsgId = m.id
        return m
    }

    private fun recall(id: Long) {
        val msg = messageList.find { it.id == id }
        if (msg == null || msg.sender != "agent") throw Fail(400, "消息不存在或不能撤回")
        messageList.remove(msg)
        val session = sessionList.first { it.id == msg.sessionId }
        if (session.lastMsgId == id) session.lastMsg = messageList.lastOrNull { it.sessionId == session.id }?.content ?: ""
        log("recall", session.memberId, "撤回消息 #$id")
        push(JSONObject().put("type", "recalled").put("id", id).put("session_id", msg.sessionId))
    }

    private fun closeSession(id: Int) {
        val session = sessionList.find { it.id == id } ?: throw Fail(404, "会话不存在")
        session.status = "closed"
        log("close", session.memberId, "结束会话 #$id")
        push(JSONObject().put("type", "closed").put("session_id", id).put("content", "会话已结束"))
    }

    private fun log(event: String, memberId: Int, detail: String) {
        logList += LogEntry(nextLogId++, event, memberId, detail, now())
    }

    private fun push(frame: JSONObject) = frame.toString().let { text -> socketList.forEach { it.send(text) } }

    // ---- HTTP ----

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val path = url.encodedPath.trimEnd('/')
        val method = req.method ?: "GET"
        val text = req.body.readUtf8()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val atoken = body.optString("atoken").ifEmpty { url.queryParameter("atoken") ?: "" }
        fun agent(): Agent = tokens[atoken] ?: throw Fail(401, EXPIRED)
        fun limit(default: Int) = url.queryParameter("limit")?.toIntOrNull()?.takeIf { it > 0 } ?: default
        val ok = JSONObject().put("ok", true)
        val seg = path.split('/') // "", "api", "quick_replies", "{id}", "move"
        return when {
            method == "GET" && path == "/ws/agent" -> MockResponse().withWebSocketUpgrade(AgentSocket(tokens[url.queryParameter("atoken") ?: ""]))
            method == "GET" && path == "/api/app/version" -> json(JSONObject(version.toString()))
            method == "POST" && path == "/api/agent/code" -> {
                val phone = body.optString("phone")
                if (agents.none { it.phone == phone }) throw Fail(404, "该手机号未开通客服账号")
                val code = String.format("%06d", random.nextInt(1_000_000))
                codeMap[phone] = code
                println("[stand-in] code for $phone: $code")
                json(ok.put("msg", "验证码已发送至 $phone"))
            }
            method == "POST" && path == "/api/agent/login" -> {
                val phone = body.optString("phone")
                val code = body.optString("code")
                if (code.isEmpty() || codeMap[phone] != code) throw Fail(400, "验证码错误或已过期")
                codeMap.remove(phone)
                val agent = agents.first { it.phone == phone }
                val token = token().also { tokens[it] = agent }
                log("login", 0, "${agent.name} 登录")
                json(JSONObject().put("token", token).put("agent_name", agent.name).put("role", agent.role).put("perms", JSONArray(agent.perms)))
            }
            method == "POST" && path == "/api/agent/logout" -> { agent(); tokens.remove(atoken); json(ok) }
            method == "GET" && path == "/api/agent/me" -> agent().let {
                json(JSONObject().put("agent_name", it.name).put("phone", it.phone).put("role", it.role).put("perms", JSONArray(it.perms)))
            }
            method == "GET" && path == "/api/agent/sessions" -> { agent(); json(JSONObject().put("sessions", sessionsJson(limit(100))).put("online_members", onlineMembers())) }
            method == "GET" && path == "/api/agent/overview" -> { agent(); json(JSONObject().put("overview", overview())) }
            method == "GET" && path == "/api/messages" -> {
                agent()
                val id = url.queryParameter("session_id")?.toIntOrNull()
                if (sessionList.none { it.id == id }) throw Fail(404, "会话不存在")
                json(JSONObject().put("messages", JSONArray(messageList.filter { it.sessionId == id }.takeLast(limit(100)).map { it.json() })))
            }
            method == "GET" && path == "/api/agent/logs" -> {
                agent()
                json(JSONObject().put("items", JSONArray(logList.sortedByDescending { it.id }.take(limit(100)).map {
                    JSONObject().put("id", it.id).put("event", it.event).put("created_at", it.createdAt)
                        .put("member_id", it.memberId).put("detail", it.detail).put("ip", "127.0.0.1")
                })))
            }
            method == "POST" && (path == "/api/agent/reply" || path == "/api/agent/media") -> {
                val m = agentSays(agent(), body, media = path.endsWith("media"))
                json(ok.put("id", m.id).put("created_at", m.createdAt))
            }
            method == "POST" && path == "/api/msg/recall" -> { agent(); recall(body.optLong("id")); json(ok) }
            method == "POST" && path == "/api/close_session" -> { agent(); closeSession(body.optInt("session_id")); json(ok) }
            seg.size >= 3 && seg[1] == "api" && seg[2] == "quick_replies" -> { agent(); json(quickReply(method, seg.drop(3), body)) }
            method == "POST" && path == "/api/upload" -> {
                val b64 = body.optString("data_b64").filterNot { it.isWhitespace() }
                val bytes = try { Base64.getDecoder().decode(b64) } catch (e: IllegalArgumentException) { null }
                if (b64.isEmpty() || bytes == null) throw Fail(400, "文件数据无效")
                val name = "${nextUpload++}.${body.optString("ext").trimStart('.').ifBlank { "bin" }}"
                fileMap[name] = bytes
                json(JSONObject().put("url", "$base/files/$name"))
            }
            method == "GET" && path.startsWith("/files/") -> {
                val bytes = fileMap[path.removePrefix("/files/")] ?: throw Fail(404, "文件不存在")
                MockResponse().setHeader("Content-Type", contentType(path)).setBody(Buffer().write(bytes))
            }
            method == "POST" && path == "/admin/api/auth/qr/new" -> newQrSecret().let { json(JSONObject().put("secret", it).put("qr", "8754qr:$it")) }
            method == "POST" && path == "/admin/api/auth/qr/approve" -> {
                val agent = agent()
                val secret = body.optString("secret")
                if (secret !in pendingQr) throw Fail(404, "二维码已失效，请刷新")
                if (agent.role != "admin") throw Fail(403, "仅客服主管可批准")
                pendingQr.remove(secret); approvedSet += secret
                json(ok.put("msg", "已批准，电脑上会自动进入"))
            }
            method == "POST" && path == "/api/member/send" -> {
                val m = memberMessage(body.optString("phone"), body.optString("content"), body.optString("name"))
                json(ok.put("session_id", m.sessionId).put("id", m.id))
            }
            else -> throw Fail(404, "接口不存在")
        }
    }

    /** rest = [] for the list, [id] for one item, [id, "move"] to move it. */
    private fun quickReply(method: String, rest: List<String>, body: JSONObject): JSONObject {
        val ok = JSONObject().put("ok", true)
        fun content() = body.optString("content").trim().ifEmpty { throw Fail(400, "内容不能为空") }
        if (rest.isEmpty()) return when (method) {
            "GET" -> JSONObject().put("items", JSONArray(quickList.map { JSONObject().put("id", it.id).put("content", it.content) }))
            "POST" -> QuickReply(nextQuickId++, content()).also { quickList += it }.let { ok.put("id", it.id) }
            else -> throw Fail(405, "不支持的请求")
        }
        val i = quickList.indexOfFirst { it.id == rest[0].toIntOrNull() }
        if (i < 0) throw Fail(404, "快捷回复不存在")
        when {
            method == "PUT" && rest.size == 1 -> quickList[i].content = content()
            method == "DELETE" && rest.size == 1 -> quickList.removeAt(i)
            method == "POST" && rest.getOrNull(1) == "move" -> {
                val j = when (body.optString("dir")) { "up" -> i - 1; "down" -> i + 1; else -> throw Fail(400, "dir 只能是 up 或 down") }
                if (j in quickList.indices) Collections.swap(quickList, i, j)
            }
            else -> throw Fail(404, "接口不存在")
        }
        return ok
    }

    // ---- JSON views ----

    private fun Message.json() = JSONObject().put("id", id).put("session_id", sessionId).put("sender", sender)
        .put("agent_name", agentName).put("content", content).put("created_at", createdAt)
        .put("media", if (kind == null) JSONObject.NULL else JSONObject().put("kind", kind).put("url", url).put("seconds", seconds))

    private fun Session.json(): JSONObject {
        val m = memberList.first { it.id == memberId }
        return JSONObject().put("id", id).put("member_id", memberId).put("member_name", m.name).put("member_phone", m.phone)
            .put("status", status).put("last_msg", lastMsg).put("last_msg_at", lastMsgAt).put("unread_agent", unreadAgent)
            .put("created_at", createdAt).put("online", m.online).put("house_id", 0).put("last_house_title", "")
    }

    private fun sessionsJson(limit: Int) = JSONArray(sessionList.sortedByDescending { it.lastMsgId }.take(limit).map { it.json() })
    private fun onlineMembers() = JSONArray(memberList.filter { it.online }.map { it.id })
    private fun overview() = JSONObject().put("sessions", sessionList.size).put("open_sessions", sessionList.count { it.status == "open" })
        .put("messages", messageList.size).put("unread_agent", sessionList.sumOf { it.unreadAgent }).put("members", memberList.size)

    // ---- agent WebSocket ----

    private inner class AgentSocket(private val agent: Agent?) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@StandInBackend) {
                if (agent == null) {
                    webSocket.send(JSONObject().put("type", "error").put("msg", EXPIRED).toString())
                    webSocket.close(4001, "unauthorized")
                    return
                }
                socketList += webSocket
                webSocket.send(JSONObject().put("type", "ready").put("agent_name", agent.name).put("perms", JSONArray(agent.perms))
                    .put("sessions", sessionsJson(100)).put("online_members", onlineMembers()).put("overview", overview()).toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@StandInBackend) {
            val frame = try { JSONObject(text) } catch (e: JSONException) { return }
            when (frame.optString("type")) {
                "ping" -> { pings++; webSocket.send(JSONObject().put("type", "pong").toString()) }
                "read" -> sessionList.find { it.id == frame.optInt("session_id") }?.unreadAgent = 0
                "reply" -> webSocket.send(try {
                    val m = agentSays(agent ?: return, frame, media = frame.has("kind"))
                    JSONObject().put("type", "ack").put("id", m.id).put("session_id", m.sessionId).put("created_at", m.createdAt)
                } catch (f: Fail) {
                    JSONObject().put("type", "error").put("msg", f.message)
                }.toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            socketList.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { socketList.remove(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { socketList.remove(webSocket) }
    }

    private fun token() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private companion object {
        const val EXPIRED = "登录已过期，请重新登录"
        fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
        fun json(body: JSONObject, status: Int = 200) = MockResponse().setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
        fun contentType(path: String) = when (path.substringAfterLast('.').lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"
            "m4a", "mp4" -> "audio/mp4"; "amr" -> "audio/amr"; "aac" -> "audio/aac"; else -> "application/octet-stream"
        }
        fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
        fun JSONArray?.strings() = if (this == null) emptyList() else (0 until length()).map { getString(it) }
    }
}
