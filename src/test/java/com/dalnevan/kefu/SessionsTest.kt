/*
 * Exercises the sessions list, opening a chat, the logs screen and back navigation through the UI.
 * Customers write through the backend, so rows, badges and notifications update live.
 */
package com.dalnevan.kefu

import android.app.Notification
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import android.content.Intent
import com.dalnevan.kefu.core.Kefu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionsTest : KefuTestBase() {
    /**
     * Gives one string per child of the scrollable list, with its texts joined by a bar. The tests
     * read field 1 as the title and the last field as the unread badge.
     */
    private fun rows() = compose.onNode(hasScrollAction()).onChildren().fetchSemanticsNodes()
        .map { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString("|") }
    /**
     * Matches the title as a whole field, so a title that contains another title cannot select the
     * wrong row. Gives an empty string when the row is not on screen.
     */
    private fun rowOf(sid: Int) = rows().firstOrNull { titleOf(sid) in it.split("|") }.orEmpty()

    @Test fun listShowsSessionsInKefuOrderWithBadgesOverviewAndRefresh() {
        startLoggedIn()
        val a = customerWrites("第一问")
        backend.memberSays(phoneOf(a), "第二问")
        val b = customerWrites("另一位")
        // Session a got two customer messages and b got one, so their badges read 2 and 1.
        until("badges") { rowOf(a).endsWith("|2") && rowOf(b).endsWith("|1") }
        val shown = rows().map { it.split("|")[1] }
        // The visible rows must be a prefix of Kefu.sessions, so the screen keeps Kefu's order.
        assertEquals(Kefu.sessions.map { it.title }.take(shown.size), shown)
        assertTrue(shows("进行中") && shows("${Kefu.overview.sessions}"))
        val titleA = titleOf(a)
        Kefu.sessions = emptyList()
        compose.waitForIdle()
        assertTrue(shows("暂无会话"))
        tap("↻")
        until("refreshed") { shows(titleA) }
    }

    @Test fun customerMessageUpdatesRowAndNotifiesAndShowsLiveInOpenChat() {
        startLoggedIn()
        val sid = customerWrites("请问还有房吗")
        until("row") { rowOf(sid).contains("请问还有房吗|1") }
        // The notification id is 1000 plus the session id; opening the chat is expected to cancel
        // that notification.
        val n = notifications.getNotification(1000 + sid)
        assertEquals("新消息 · ${titleOf(sid)}", n.extras.getString(Notification.EXTRA_TITLE))
        tap(titleOf(sid))
        until("history") { shows("请问还有房吗") }
        assertNull(notifications.getNotification(1000 + sid))
        backend.memberSays(phoneOf(sid), "在吗")
        until("live message") { shows("在吗") }
        // In the backend's code, the unread counter resets only when a read frame arrives on the
        // socket.
        until("read at the backend") { backend.sessions.first { it.id == sid }.unreadAgent == 0 }
        assertEquals(0, Kefu.sessions.first { it.id == sid }.unread)
    }

    @Test fun logsListEntriesAndRefresh() {
        startLoggedIn()
        tap("日志")
        until("entries") { shows("login") }
        customerWrites("日志里的一条")
        compose.onAllNodesWithText("↻").onLast().performClick()
        until("reloaded") { Kefu.logs.any { it.detail == "日志里的一条" } }
        assertTrue(shows("message"))
    }

    @Test fun logsPlaceholderWhenEmpty() {
        startLoggedIn(AGENT)
        tap("日志")
        assertTrue(shows("暂无日志"))
    }

    @Test fun backClosesLogsThenSettingsThenChatAndNoticesClear() {
        startLoggedIn()
        tap("日志"); back()
        assertFalse(shows("操作日志"))
        tap("设置")
        // An intent carrying session_id 1 opens that chat on top of settings. The back presses
        // then close settings first and the chat second.
        scenario!!.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(app, MainActivity::class.java).putExtra("session_id", 1))
        }
        compose.waitForIdle()
        back()
        assertFalse(shows("提醒方式"))
        assertTrue(shows("结束会话"))
        back()
        assertFalse(shows("结束会话"))
        assertTrue(shows("设置"))
        Kefu.toast("已复制")
        compose.waitForIdle()
        assertTrue(shows("已复制"))
        // Three seconds on the test clock are enough for the toast to go away.
        compose.mainClock.advanceTimeBy(3000)
        assertFalse(shows("已复制"))
    }
}
