package com.dalnevan.kefu.core

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** 客服状态 + WebSocket 实时连接 + 未读提醒 */
object Kefu {
    private lateinit var prefs: SharedPreferences
    private var app: Context? = null
    private val main = Handler(Looper.getMainLooper())
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS).build()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var atoken      by mutableStateOf("");      private set
    var agentName   by mutableStateOf("示例客服"); private set
    var myPhone     by mutableStateOf("")      // 当前登录客服的手机号
        private set
    var myRole      by mutableStateOf("agent") // 当前角色
        private set
    var myPerms     by mutableStateOf(setOf<String>()) // 权限列表
        private set
    internal var ws: WebSocket? = null
    internal var gen = 0
    internal var attempt = 0
    internal var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null   // 应用内心跳
    var status      by mutableStateOf("idle")  // idle/connecting/open/closed/error
        private set
    var sessions    by mutableStateOf(listOf<Session>())
        internal set
    var online      by mutableStateOf(0)
        internal set

    var overview    by mutableStateOf(Overview())
        private set

    var currentSessionId by mutableStateOf<Int?>(null); private set
    var messages    by mutableStateOf(listOf<Msg>())
        internal set

    var logs        by mutableStateOf(listOf<LogItem>())
        private set

    var quickReplies by mutableStateOf(listOf<QuickReply>())
        private set

    var notice      by mutableStateOf("")

    // 应用是否在前台 + 是否正打开着聊天界面
    var inForeground by mutableStateOf(false)
    var chatVisible  by mutableStateOf(false)

    // 存活提醒：alertMode=all(IM模式) / timeout(超时模式) ；timeoutSec 秒（0=关闭）
    var alertMode    by mutableStateOf("all")   // all / timeout
        private set
    var timeoutSec   by mutableStateOf(60)      // 超过多少秒未处理才提醒
        private set
    val unreadCount: Int get() = sessions.sumOf { it.unread }
    private var pollJob: Job? = null
    private var unreadJob: Job? = null
    private val unreadSince = HashMap<Int, Long>() // 会话首条未读时间

    fun init(c: Context) {
        if (app != null) return
        app = c.applicationContext
        prefs = app!!.getSharedPreferences("kefu", Context.MODE_PRIVATE)
        atoken     = prefs.getString("atoken", "") ?: ""
        agentName  = prefs.getString("agent", "示例客服") ?: "示例客服"
        myPhone    = prefs.getString("phone", "") ?: ""
        myRole     = prefs.getString("role", "agent") ?: "agent"
        val ps     = prefs.getString("perms", "") ?: ""
        myPerms    = ps.split(",").filter { it.isNotBlank() }.toSet()
        alertMode  = prefs.getString("alertMode", "all") ?: "all"
        timeoutSec = prefs.getInt("timeout", 60)
        KefuNotifier.init(app!!)
        startUnreadTicker()
    }

    fun toast(msg: String) { notice = msg }

    fun nowStr(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

    fun readable(content: String): String {
        val t = content.trim()
        return when {
            t.startsWith("<!--img-->") -> "📷 图片"
            t.startsWith("<!--voice-->") -> "🎤 语音"
            t.startsWith("<!--faqans-->") -> "🤖 自动回答: " + t.removePrefix("<!--faqans-->").replace(Regex("<[^>]+>"), "").trim().take(60)
            t.startsWith("<!--faq-->") -> "📋 常见问题列表"
            else -> t
        }
    }

    // ====== 登录 / 退出 ======
    suspend fun sendCode(phone: String): String = withContext(Dispatchers.IO) { sendCodeMessage(phone) }

    suspend fun login(phone: String, code: String) {
        val r = withContext(Dispatchers.IO) { Api.login(phone, code) }
        val t = r.optString("token"); val n = r.optString("agent_name").ifBlank { "示例客服" }
        if (t.isBlank()) throw IllegalStateException(r.optString("msg").ifBlank { "登录失败" })
            
        val role = r.optString("role", "agent")
        val arr = r.optJSONArray("perms") ?: JSONArray()
        val perms = mutableSetOf<String>()
        for (i in 0 until arr.length()) { val p = arr.optString(i); if (p.isNotBlank()) perms.add(p) }
            
        withContext(Dispatchers.Main) {
            prefs.edit().putString("atoken", t).putString("agent", n).putString("phone", phone).putString("role", role).apply()
            atoken = t; agentName = n; myPhone = phone; myRole = role; myPerms = perms
            connect(); startService()
        }
    }

    fun logout() {
        val t = atoken
        if (t.isNotBlank()) scope.launch { try { Api.logout(t) } catch (_: Exception) {} }
        atoken = ""
        myPerms = emptySet()
        prefs.edit().remove("atoken").remove("perms").apply()
        pollJob?.cancel(); heartbeatJob?.cancel()
        try { ws?.close(1000, "logout") } catch (_: Exception) {}
        ws = null; gen++; status = "idle"; sessions = emptyList(); messages = emptyList()
        currentSessionId = null; chatVisible = false; unreadSince.clear(); lastAlert.clear()
        KefuNotifier.cancelAll()
        app?.let { a -> try { a.stopService(Intent(a, KefuService::class.java)) } catch (_: Exception) {} }
    }

    fun startService() {
        val a = app ?: return
        if (atoken.isBlank()) return
        try { ContextCompat.startForegroundService(a, Intent(a, KefuService::class.java)) } catch (_: Exception) {}
    }

    // ====== WebSocket ======
    fun connect() {
        if (atoken.isBlank()) return
        reconnectJob?.cancel(); reconnectJob = null
        val g = ++gen
        try { ws?.cancel() } catch (_: Exception) {}
        status = "connecting"; KefuNotifier.ongoing()
        val url = Api.WS + "?atoken=" + URLEncoder.encode(atoken, "UTF-8")
        // 只处理当前这一代连接的回调
        ws = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                main.post { if (g == gen) { attempt = 0; startHeartbeat() } }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                main.post { if (g == gen) onEvent(text) }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                main.post { if (g == gen) disconnected() }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                main.post { if (g == gen) disconnected() }
            }
        })
    }

    fun reconnectNow() { attempt = 0; connect() }

    internal fun disconnected() {
        if (atoken.isBlank()) return
        status = "closed"; KefuNotifier.ongoing(); scheduleReconnect()
    }
    private fun scheduleReconnect() {
        if (atoken.isBlank()) return
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch { com.dalnevan.kefu.core.scheduleReconnect() }
    }

    // ====== 本地存活提醒 ======
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (true) {
                // 每 20 秒发送一次应用层心跳
                var elapsed = 0L
                val interval = 20_000L
                while (elapsed < interval) { delay(250); elapsed += 250 }
                try { ws?.send("""{"type":"ping"}""") } catch (_: Exception) {}
            }
        }
    }
    private fun startPolling() {
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            var tick = 0
            while (true) {
                delay(3000); tick++
                try {
                    val ss = Api.sessions(atoken)
                    val oarr = ss.optJSONArray("online_members") ?: JSONArray()
                    val onlineIds = mutableSetOf<Int>()
                    for (i in 0 until oarr.length()) onlineIds.add(oarr.optInt(i))
                    val list = parseSessions(ss.optJSONArray("sessions"), onlineIds)
                    withContext(Dispatchers.Main) { sessions = list; online = onlineIds.size }
                    if (tick % 10 == 0) try { val ov = parseOverview(Api.overview(atoken).optJSONObject("overview")); withContext(Dispatchers.Main) { overview = ov ?: overview } } catch (_: Exception) {}
                } catch (_: Exception) {}
            }
        }
    }

    private fun startUnreadTicker() {
        if (unreadJob?.isActive == true) return
        unreadJob = scope.launch {
            while (true) {
                delay(5000)
                withContext(Dispatchers.Main) { checkUnreadTimeout() }
            }
        }
    }

    // 未读超过 timeoutSec 秒仍未处理时再次提醒
    internal fun checkUnreadTimeout() {
        if (timeoutSec <= 0 || sessions.isEmpty()) return
        val now = System.currentTimeMillis()
        for (s in sessions) {
            if (s.unread <= 0) { unreadSince.remove(s.id); lastAlert.remove(s.id); continue }
            if (currentSessionId == s.id && chatVisible) continue
            val t0 = lastAlert.getOrPut(s.id) { now }
            if ((now - t0) >= timeoutSec * 1000L) {
                lastAlert[s.id] = now
                KefuNotifier.message(s.id, s.title, "客户还在等回复（已 $timeoutSec 秒未处理）", true)
            }
        }
    }

    private val lastAlert = HashMap<Int, Long>()

    internal fun onEvent(text: String) {
        val j = try { JSONObject(text) } catch (_: Exception) { return }
        when (j.optString("type")) {
            "ready" -> {
                status = "open"
                // 更新当前登录客服的名称、最新权限
                agentName = j.optString("agent_name").ifBlank { agentName }
                val parr = j.optJSONArray("perms") ?: JSONArray()
                val newPerms = mutableSetOf<String>()
                for (i in 0 until parr.length()) { val p = parr.optString(i); if (p.isNotBlank()) newPerms.add(p) }
                if(newPerms.isNotEmpty()) { myPerms = newPerms; prefs.edit().putString("perms", newPerms.joinToString(",")).apply() }

                val ps = j.optJSONArray("sessions")
                val oarr = j.optJSONArray("online_members") ?: JSONArray()
                val onlineIds = mutableSetOf<Int>()
                for (i in 0 until oarr.length()) onlineIds.add(oarr.optInt(i))
                sessions = parseSessions(ps, onlineIds)
                online = onlineIds.size
                parseOverview(j.optJSONObject("overview"))?.let { overview = it }
                KefuNotifier.ongoing()
                startPolling()
                scope.launch {
                    if (myPerms.contains("chat")) try { refreshSessions() } catch (_: Exception) {}
                    if (myPerms.contains("refer")) { loadQuick() } else { quickReplies = emptyList() }
                    if (myPerms.contains("stats")) loadOverview()
                    if (myRole == "boss" && myPerms.contains("logs")) loadLogs()
                }
            }
            "msg" -> {
                if (j.optString("sender") != "user") return
                val sid = j.optInt("session_id")
                val content = j.optString("content")
                val createdAt = j.optString("created_at").ifBlank { nowStr() }
                val text = j.optString("text").ifBlank { readable(content) }
                val visible = currentSessionId == sid && chatVisible
                if (sessions.none { it.id == sid }) {
                    scope.launch {
                        try { refreshSessions() } catch (_: Exception) {}
                    }
                }
                updateSession(sid) { it.copy(lastMsg = text.take(60), lastMsgAt = createdAt, unread = if (visible) 0 else it.unread + 1) }
                if (visible) {
                    messages = messages + Msg(0, sid, "user", "", content, createdAt)
                    markRead(sid)
                } else {
                    unreadSince.putIfAbsent(sid, System.currentTimeMillis())
                    lastAlert[sid] = System.currentTimeMillis()
                    val s = sessions.firstOrNull { s2 -> s2.id == sid }
                    val member = j.optString("member_name").ifBlank {
                        val ph = j.optString("member_phone")
                        if (ph.isBlank()) "" else "会员 $ph"
                    }
                    val title = s?.title ?: member.ifBlank { "会员 #$sid" }
                    KefuNotifier.message(sid, title, text, false)
                    KefuNotifier.ongoing()
                }
            }
            "ack" -> {
                val id = j.optLong("id"); val sid = j.optInt("session_id"); val created = j.optString("created_at")
                if (id > 0) {
                    var matched = false
                    messages = messages.map { m ->
                        if (!matched && m.sessionId == sid && m.sender == "agent" && m.id <= 0) {
                            matched = true
                            m.copy(id = id, createdAt = created.ifBlank { m.createdAt })
                        } else m
                    }
                }
            }
            "recalled" -> {
                val id = j.optLong("id")
                messages = messages.filter { it.id != id }
            }
            "sessions" -> {
                val oarr = j.optJSONArray("online_members") ?: JSONArray()
                val onlineIds = mutableSetOf<Int>()
                for (i in 0 until oarr.length()) onlineIds.add(oarr.optInt(i))
                sessions = parseSessions(j.optJSONArray("sessions"), onlineIds)
                online = onlineIds.size
            }
            "session_update" -> scope.launch { try { refreshSessions() } catch (_: Exception) {} }
            "closed" -> {
                val sid = j.optInt("session_id"); val c = j.optString("content").ifBlank { "会话已结束(仍可继续留言)" }
                if (currentSessionId == sid) { messages = messages + Msg(0, sid, "system", "", c, nowStr()) }
                toast("会话 #$sid 已结束")
                scope.launch { try { refreshSessions() } catch (_: Exception) {} }
            }
            "pong" -> Unit
            "error" -> {
                val msg = j.optString("msg").ifBlank { "出错了" }; toast(msg)
                if (msg.contains("口令") || msg.contains("登录") || msg.contains("过期") || msg.contains("停用")) { status = "error"; logout() }
            }
        }
    }

    fun updateSession(id: Int, f: (Session) -> Session) {
        sessions = sessions.map { if (it.id == id) f(it) else it }
    }

    // ====== 会话 ======
    fun openSession(sid: Int) {
        currentSessionId = sid; chatVisible = true; messages = emptyList(); markRead(sid)
        scope.launch { try { val list = parseMessages(Api.messages(atoken, sid)["messages"] as? JSONArray); withContext(Dispatchers.Main) { if (currentSessionId == sid) messages = list } } catch (_: Exception) {} }
    }
    fun closeChat() { chatVisible = false; currentSessionId = null; messages = emptyList() }
    fun markRead(sid: Int) {
        try { ws?.send(JSONObject().put("type", "read").put("session_id", sid).toString()) } catch (_: Exception) {}
        sessions = sessions.map { if (it.id == sid) it.copy(unread = 0) else it }
        unreadSince.remove(sid); lastAlert.remove(sid); KefuNotifier.cancel(sid)
        KefuNotifier.ongoing()
    }

    suspend fun refreshSessions() {
        withContext(Dispatchers.IO) { com.dalnevan.kefu.core.refreshSessions() }
    }

    internal suspend fun loadOverview() {
        if (!myPerms.contains("stats")) return
        runCatching { Api.overview(atoken) }.onSuccess { r ->
            withContext(Dispatchers.Main) { parseOverview(r.optJSONObject("overview"))?.let { overview = it } }
        }
    }

    suspend fun loadLogs() {
        if (!myPerms.contains("logs")) return
        runCatching { withContext(Dispatchers.IO) { Api.logs(atoken) } }.onSuccess { r ->
            val items = r.optJSONArray("items") ?: JSONArray()
            val list = ArrayList<LogItem>(items.length())
            for (i in 0 until items.length()) {
                val o = items.optJSONObject(i) ?: continue
                list.add(LogItem(o.optLong("id"), o.optString("event"), o.optString("created_at"), o.optInt("member_id"), o.optString("detail"), o.optString("ip")))
            }
            withContext(Dispatchers.Main) { logs = list }
        }
    }

    fun sendText(text: String) {
        val sid = currentSessionId ?: return
        val t = text.trim(); if (t.isEmpty()) return
        val now = nowStr()
        messages = messages + Msg(0, sid, "agent", agentName, t, now)
        updateSession(sid) { it.copy(lastMsg = t.take(60), lastMsgAt = now) }
        sendPayload(sid, t, null, 0)
    }
    fun sendImage(bytes: ByteArray) {
        val sid = currentSessionId ?: return
        scope.launch { SendImageCoroutine(bytes, sid)() }
    }
    fun sendVoice(bytes: ByteArray, ext: String, seconds: Int) {
        val sid = currentSessionId ?: return
        scope.launch { SendVoiceCoroutine(bytes, ext, seconds, sid)() }
    }

    internal fun sendPayload(sid: Int, content: String, kind: String?, seconds: Int) {
        if (status == "open") {
            try {
                val f = JSONObject().put("type", "reply").put("session_id", sid).put("agent_name", agentName)
                if (kind != null) {
                    val url = content.substringAfter("-->").substringBefore('|')
                    f.put("kind", kind).put("url", url).put("seconds", seconds)
                } else f.put("content", content)
                ws?.send(f.toString()); return
            } catch (_: Exception) {}
        }
        // 连接不可用时走 HTTP 发送
        scope.launch { SendPayloadCoroutine(kind, content, sid, seconds)() }
    }

    fun recall(id: Long) {
        if (id <= 0) return
        scope.launch { recallMessage(id) }
    }

    fun closeCurrentSession() {
        val sid = currentSessionId ?: return
        scope.launch {
            try { Api.closeSession(atoken, sid); withContext(Dispatchers.Main) { updateSession(sid) { it.copy(status = "closed") }; closeChat() } } catch (e: Exception) { toast("关闭失败") }
        }
    }

    suspend fun loadQuick() {
        runCatching { withContext(Dispatchers.IO) { Api.quickList(atoken) } }.onSuccess { r ->
            val items = r.optJSONArray("items") ?: JSONArray()
            val list = ArrayList<QuickReply>(items.length())
            for (i in 0 until items.length()) {
                val o = items.optJSONObject(i) ?: continue
                list.add(QuickReply(o.optInt("id"), o.optString("content")))
            }
            withContext(Dispatchers.Main) { quickReplies = list }
        }
    }
    suspend fun quickAdd(content: String) { runCatching { withContext(Dispatchers.IO) { Api.quickAdd(atoken, content) } }; loadQuick() }
    suspend fun quickUpdate(id: Int, content: String) { runCatching { withContext(Dispatchers.IO) { Api.quickUpdate(atoken, id, content) } }; loadQuick() }
    suspend fun quickDelete(id: Int) { runCatching { withContext(Dispatchers.IO) { Api.quickDelete(atoken, id) } }; loadQuick() }
    suspend fun quickMove(id: Int, dir: String) { runCatching { withContext(Dispatchers.IO) { Api.quickMove(atoken, id, dir) } }; loadQuick() }

    // ====== 提醒模式/超时 ======
    fun changeAlertMode(m: String) { alertMode = m; prefs.edit().putString("alertMode", m).apply(); KefuNotifier.ongoing() }
    fun changeTimeout(s: Int) { timeoutSec = s.coerceIn(0, 3600); prefs.edit().putInt("timeout", timeoutSec).apply() }

    private fun js(o: JSONObject, k: String): String = if (o.isNull(k)) "" else o.optString(k)
    internal fun parseSessions(arr: JSONArray?, onlineIds: Set<Int>): List<Session> {
        val o = arr ?: return emptyList<Session>()
        return (0 until o.length()).mapNotNull { i ->
            val obj = o.optJSONObject(i) ?: return@mapNotNull null
            val mid = obj.optInt("member_id")
            Session(
                id = obj.optInt("id"),
                memberId = mid,
                memberName = js(obj, "member_name"),
                memberPhone = js(obj, "member_phone"),
                status = js(obj, "status").ifBlank { "open" },
                lastMsg = js(obj, "last_msg"),
                lastMsgAt = js(obj, "last_msg_at"),
                unread = obj.optInt("unread_agent"),
                createdAt = js(obj, "created_at"),
                online = obj.optBoolean("online", false) || onlineIds.contains(mid),
                houseId = obj.optInt("house_id"),
                lastHouseTitle = js(obj, "last_house_title")
            )
        }.sortedWith(compareBy<Session> { !it.online }.thenBy { it.unread <= 0 }.thenBy { it.status == "closed" }.thenByDescending { it.lastMsgAt })
    }
    internal fun parseMessages(arr: JSONArray?): List<Msg> {
        val o = arr ?: return emptyList<Msg>()
        return (0 until o.length()).mapNotNull { i ->
            val obj = o.optJSONObject(i) ?: return@mapNotNull null
            val media = obj.optJSONObject("media")
            Msg(obj.optLong("id"), obj.optInt("session_id"), js(obj, "sender"), js(obj, "agent_name"), js(obj, "content"), js(obj, "created_at"), if (media == null) "" else js(media, "kind"), if (media == null) "" else js(media, "url"), if (media == null) 0 else media.optInt("seconds"))
        }
    }
    internal fun parseOverview(o: JSONObject?): Overview? = o?.let {
        Overview(
            sessions = it.optInt("sessions"),
            open = it.optInt("open_sessions"),
            messages = it.optInt("messages"),
            unread = it.optInt("unread_agent"),
            members = it.optInt("members")
        )
    }
}
