/*
 * Checks Kefu's rules by feeding raw JSON arrays and event strings straight in: how sessions are
 * ordered and titled, the preview text for media and auto-answer content, how a socket ack is
 * matched to a pending outgoing message, and how error and closed events change state.
 */
package com.dalnevan.kefu

import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.core.Msg
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KefuRulesTest : KefuTestBase() {
    /**
     * Builds one session row as the sessions payload carries it, with member_name set to JSON null
     * so that the title fallback is exercised.
     */
    private fun session(id: Int, member: Int, unread: Int = 0, status: String = "open", at: String = "2026-12-01 10:00:00") =
        JSONObject().put("id", id).put("member_id", member).put("member_name", JSONObject.NULL).put("status", status)
            .put("unread_agent", unread).put("last_msg_at", at)

    @Test fun sessionsSortOnlineThenUnreadThenOpenThenNewest() {
        val arr = JSONArray(listOf(
            session(1, 11, status = "closed", at = "2026-12-03 10:00:00"),
            session(2, 12, at = "2026-12-01 10:00:00"),
            session(3, 13, unread = 2, at = "2026-11-01 10:00:00"),
            session(4, 14, at = "2026-12-02 10:00:00"),
            session(5, 15, at = "2026-10-01 10:00:00"),
        ))
        // Member 15 is online, so session 5 comes first although it is the oldest. Session 3
        // follows because of its unread count. Open sessions 4 and then 2 come next, newer last
        // message first. Closed session 1 is last even though it is the newest.
        val list = Kefu.parseSessions(arr, setOf(15))
        assertEquals(listOf(5, 3, 4, 2, 1), list.map { it.id })
        assertEquals("会员 11", list.last().title)
        assertEquals("", list.last().memberName)
    }

    @Test fun readableNamesMediaAndFaqContent() {
        assertEquals("📷 图片", Kefu.readable(" <!--img-->http://x/1.jpg"))
        assertEquals("🎤 语音", Kefu.readable("<!--voice-->http://x/1.m4a|3"))
        assertEquals("🤖 自动回答: 押金一个月", Kefu.readable("<!--faqans--><b>押金</b>一个月"))
        assertEquals("你好", Kefu.readable("你好"))
    }

    @Test fun ackGivesIdToFirstPendingMessageOfThatSessionOnly() {
        // Only the fourth entry is an agent message of session 1 that still has no id: the first
        // already has one, the second belongs to session 2 and the third is from the user. So the
        // ack gives 42 to the fourth entry and leaves the later pending one at zero.
        Kefu.messages = listOf(Msg(5, 1, "agent"), Msg(0, 2, "agent", content = "a"), Msg(0, 1, "user"), Msg(0, 1, "agent", content = "b"), Msg(0, 1, "agent", content = "c"))
        Kefu.onEvent("""{"type":"ack","id":42,"session_id":1,"created_at":"2026-12-16 10:00:00"}""")
        assertEquals(listOf(5L, 0L, 0L, 42L, 0L), Kefu.messages.map { it.id })
        Kefu.onEvent("""{"type":"recalled","id":42}""")
        assertTrue(Kefu.messages.none { it.content == "b" })
    }

    @Test fun expiredTokenErrorLogsOutButOtherErrorsOnlyNotify() {
        startLoggedIn()
        Kefu.onEvent("""{"type":"error","msg":"会话不存在"}""")
        assertEquals("open", Kefu.status)
        assertEquals("会话不存在", Kefu.notice)
        Kefu.onEvent("""{"type":"error","msg":"登录已过期，请重新登录"}""")
        assertEquals("", Kefu.atoken)
        until("login screen") { shows("登录工作台") }
    }

    @Test fun closedEventAddsSystemLineToOpenChatOnly() {
        startLoggedIn()
        val sid = customerWrites("结束前")
        tap(titleOf(sid))
        until("chat") { Kefu.currentSessionId == sid }
        Kefu.onEvent("""{"type":"closed","session_id":${sid + 1000}}""")
        Kefu.onEvent("""{"type":"closed","session_id":$sid,"content":""}""")
        assertEquals(listOf("会话已结束(仍可继续留言)"), Kefu.messages.filter { it.system }.map { it.content })
        assertEquals("会话 #$sid 已结束", Kefu.notice)
    }
}
