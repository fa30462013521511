/*
 * Robolectric and Compose tests of the chat screen against the test backend held in `backend`.
 * They cover history loading and back navigation, text over the socket and over HTTP while the
 * socket is down, image picking, voice recording and playback, the quick-reply manager, recall and
 * ending a session. Each test opens a chat through openChat, drives the UI by visible text, and
 * then checks both Kefu's state and what the backend recorded.
 */
package com.dalnevan.kefu

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.core.VoicePlayer
import com.dalnevan.kefu.stubs.StandInBackend
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit

class ChatTest : KefuTestBase() {
    /**
     * Index 0 is the chat input. Index 1 exists only while the quick-reply manager is open and is
     * its draft field, since the manager is composed below the input.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    private fun backendMessages(sid: Int) = backend.messages.filter { it.sessionId == sid }

    /**
     * Waits for the history to contain the customer's first message, so the chat is fully loaded
     * before the test acts.
     */
    private fun openChat(first: String = "你好"): Int {
        startLoggedIn()
        val sid = customerWrites(first)
        tap(titleOf(sid))
        until("history") { Kefu.messages.any { it.content == first } }
        return sid
    }

    @Test fun openShowsHistoryAndBackCloses() {
        val sid = openChat("想看看两居室")
        backend.memberSays(phoneOf(sid), "预算三千")
        back()
        assertNull(Kefu.currentSessionId)
        tap(titleOf(sid))
        until("history") { shows("想看看两居室") && shows("预算三千") }
        assertEquals(sid, Kefu.currentSessionId)
        back()
        val other = Kefu.sessions.first { it.id != sid }.id
        // Reflection reaches the backend's private MockWebServer, so its dispatcher can be
        // wrapped.
        val server = StandInBackend::class.java.getDeclaredField("server").apply { isAccessible = true }.get(backend) as MockWebServer
        val real = server.dispatcher
        // Only history requests whose session_id is the first chat's are delayed, by one second on
        // the headers.
        server.dispatcher = object : Dispatcher() { // the first chat's history comes back late
            override fun dispatch(request: RecordedRequest) = real.dispatch(request)
                .apply { if (request.requestUrl?.queryParameter("session_id") == "$sid") setHeadersDelay(1, TimeUnit.SECONDS) }
        }
        try {
            // Opening the first chat, leaving and opening the other one leaves the first chat's
            // late reply arriving after the switch. That reply must not replace the other chat's
            // messages.
            tap(titleOf(sid)); back(); tap(titleOf(other))
            until("other history") { Kefu.messages.any { it.sessionId == other } }
            // 1500 ms outlasts the 1000 ms delay, so the late response has arrived before the
            // assertion.
            settle(1500)
        } finally { server.dispatcher = real }
        assertTrue(Kefu.messages.all { it.sessionId == other })
    }

    @Test fun textGoesOverSocketWithAckAndOverHttpWhileDown() {
        val sid = openChat()
        field(0).performTextInput("您好，有的")
        tap("发送")
        // An id above 0 marks a message that the backend has acknowledged over the socket.
        until("ack") { Kefu.messages.any { it.content == "您好，有的" && it.id > 0 } }
        assertEquals(backendMessages(sid).last().id, Kefu.messages.last().id)
        backend.dropSockets()
        until("socket down") { Kefu.status == "closed" }
        field(0).performTextInput("稍后联系")
        tap("发送")
        until("sent over http") { backendMessages(sid).any { it.content == "稍后联系" && it.sender == "agent" } }
        // A message sent over HTTP while the socket is down stays at id 0 locally.
        assertEquals(0L, Kefu.messages.last().id)
    }

    @Test fun pickedImageUploadsAndShows() {
        val sid = openChat()
        // The launcher icon is copied to serve as a real PNG file for the picker to return.
        val picked = File(app.cacheDir, "picked.png").also { File("src/main/res/mipmap/ic_launcher.png").copyTo(it, true) }
        tap("📷")
        scenario!!.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        // Image messages are recognised in the backend by their "<!--img-->" content prefix.
        until("uploaded") { backendMessages(sid).any { it.content.startsWith("<!--img-->") } }
        val url = backendMessages(sid).last().url!!
        assertTrue(backend.uploads.containsKey(url.substringAfterLast('/')))
        // Either the decoded image or its placeholder counts as shown, because decoding may not
        // finish under the test runtime.
        until("shown") { compose.onAllNodes(hasContentDescription("图片") or hasText("📷 图片")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun recordedClipSendsAndPlaysAndStops() {
        val sid = openChat()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val t0 = System.currentTimeMillis()
        tap("🎤")
        // Robolectric's recorder writes no file: put the clip where VoiceRecorder reads it.
        for (t in t0..System.currentTimeMillis()) File(app.cacheDir, "kefu_voice_$t.m4a").writeBytes(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112))
        tap("■ 发送语音")
        until("voice uploaded") { backendMessages(sid).any { it.kind == "voice" } }
        val clip = Kefu.messages.last { it.kind == "voice" }
        // Registers the clip's url with a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.url), ShadowMediaPlayer.MediaInfo(1000, 0))
        compose.onAllNodesWithText("▶ 语音", substring = true).onLast().performClick()
        until("playing") { VoicePlayer.playingUrl == clip.url && shows("■ 播放中", substring = true) }
        compose.onAllNodesWithText("■ 播放中", substring = true).onLast().performClick()
        // Stopping resets playingUrl to an empty string.
        assertEquals("", VoicePlayer.playingUrl)
    }

    @Test fun quickRepliesChipFillsInputAndManagerAddsEditsMovesDeletes() {
        openChat()
        val before = backend.quickReplies.size
        tap("常用")
        field(1).performTextInput("稍等，马上查")
        tap("添加")
        field(1).performTextInput("好的")
        tap("添加")
        until("added") { Kefu.quickReplies.size == before + 2 }
        // Index 0 is the chip in the row above the input, and tapping it fills the main field.
        compose.onAllNodesWithText("稍等，马上查")[0].performClick()
        field(0).assertTextEquals("稍等，马上查")
        // The last ↑ moves the newest reply above the one before it.
        compose.onAllNodesWithText("↑").onLast().performClick()
        until("moved up") { backend.quickReplies.map { it.content }.takeLast(2) == listOf("好的", "稍等，马上查") }
        // Index 1 is the manager's row for "好的"; index 0 is its chip.
        compose.onAllNodesWithText("好的")[1].performClick()
        field(1).performTextReplacement("好的，收到")
        tap("保存")
        until("edited") { backend.quickReplies.any { it.content == "好的，收到" } && shows("好的，收到") }
        // After the move, the last row is "稍等，马上查", so that reply is the one deleted.
        compose.onAllNodesWithText("删除").onLast().performClick()
        until("deleted") { backend.quickReplies.size == before + 1 && Kefu.quickReplies.none { it.content == "稍等，马上查" } }
    }

    @Test fun ownMessageIsRecalledAndRefusalIsShown() {
        val sid = openChat()
        field(0).performTextInput("发错了")
        tap("发送")
        until("ack") { Kefu.messages.any { it.content == "发错了" && it.id > 0 } }
        val id = Kefu.messages.last().id
        compose.onAllNodesWithText("撤回", substring = true).onLast().performClick()
        until("recalled") { Kefu.messages.none { it.id == id } && backendMessages(sid).none { it.id == id } }
        assertTrue(shows("已撤回"))
        // A second recall of the same id must be refused and show the refusal text.
        Kefu.recall(id)
        until("refused") { shows("撤回失败: 消息不存在或不能撤回") }
    }

    @Test fun endingSessionClosesItAndReturnsToList() {
        val sid = openChat()
        tap("结束会话")
        // "设置" appears only in the list header, so it proves the screen has changed.
        until("back on the list") { Kefu.currentSessionId == null && shows("设置") }
        assertEquals("closed", backend.sessions.first { it.id == sid }.status)
        until("marked closed") { Kefu.sessions.first { it.id == sid }.closed }
    }
}
