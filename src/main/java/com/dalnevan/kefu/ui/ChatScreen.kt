/*
 * One open session: a header with back, the member's title and ending the session; the history
 * from Kefu.openSession (agent's messages on the right, the member's on the left, system lines in
 * the middle, images and voice clips from their url, recall on the agent's own sent messages);
 * then the input: quick-reply chips, a text field with send, an image from the system picker, a
 * voice clip from VoiceRecorder, and the quick-reply manager. Leaving the screen closes the chat.
 */
package com.dalnevan.kefu.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.core.Msg
import com.dalnevan.kefu.core.QuickReply
import com.dalnevan.kefu.core.VoicePlayer
import com.dalnevan.kefu.core.VoiceRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Ties one chat screen to Kefu's shared state. It opens the session on entry, calls onBack once
 * Kefu.currentSessionId turns null, and redraws from Kefu.messages and Kefu.quickReplies as they
 * change. Text, voice and images leave through Kefu.sendText, Kefu.sendVoice and sendPickedImage.
 * The input text and the quick reply being edited are remembered state that the chips, the input
 * box and QuickManager share. Recording takes two taps: the first checks or requests the
 * microphone permission and starts VoiceRecorder, and the second stops it and sends the clip.
 */
@Composable
fun ChatScreen(sessionId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same state object goes to every QuickReplyItem chip, so tapping a chip can fill the main
    // field; the send button clears it.
    val input = remember { mutableStateOf("") }
    // Null means the manager's button adds a new reply. It is remembered here rather than in
    // QuickManager, so a reply picked for editing is kept while the manager is hidden and shown
    // again.
    val editing = remember { mutableStateOf<QuickReply?>(null) }
    var managing by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf(false) }
    // One recorder is kept across recompositions, so stop() and cancel() reach the same instance
    // that start() began.
    val recorder = remember { VoiceRecorder(context) }

    // Keyed on sessionId, so a different id opens that session again. The value returned here is
    // what Compose runs on dispose, either when the screen leaves composition or when sessionId
    // changes.
    DisposableEffect(sessionId) {
        Kefu.openSession(sessionId)
        RecorderDisposable(recorder)
    }
    // Ending the session clears currentSessionId (Kefu.closeChat), which returns to the list.
    val current = Kefu.currentSessionId
    // The effect is keyed on the id read during composition, so the check reruns on every change.
    // Only a change to null calls onBack; a switch to another id does nothing here.
    LaunchedEffect(current) { if (Kefu.currentSessionId == null) onBack() }

    // GetContent hands back null when the picker is cancelled, and then nothing is sent. The
    // upload runs in the screen's scope, which is cancelled when the screen leaves composition.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { sendPickedImage(context, uri) }
    }
    // start() reports success as a Boolean. On failure recording stays false, so the mic button
    // keeps its idle label and a toast explains why.
    fun startRecording() { recording = recorder.start(); if (!recording) Kefu.toast("无法录音") }
    // A granted permission starts recording at once, so the agent does not have to tap the mic a
    // second time.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) startRecording() else Kefu.toast("需要麦克风权限才能发语音")
    }
    // While recording, a tap stops and sends. Otherwise the recorder starts if the permission is
    // already held, and if not, the permission is requested first.
    fun toggleRecording() {
        if (recording) {
            // The flag is cleared before stop(), so the buttons return to idle whether or not a
            // clip comes back.
            recording = false
            // stop() yields a value that is destructured into the clip bytes, its extension and
            // its length in seconds. A null result shows the failure toast instead of sending.
            recorder.stop()?.let { (bytes, ext, sec) -> Kefu.sendVoice(bytes, ext, sec) } ?: Kefu.toast("录音失败")
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        } else micPerm.launch(Manifest.permission.RECORD_AUDIO)
    }

    // The session can be missing from Kefu.sessions. The header then shows "会话 #" with the id and
    // no ended marker.
    val session = Kefu.sessions.firstOrNull { it.id == sessionId }
    Column(Modifier.fillMaxSize().background(bg).imePadding()) {
        Row(
            Modifier.fillMaxWidth().background(ink).statusBarsPadding().padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back only navigates; the chat is closed by the dispose result above when the screen
            // leaves composition.
            Text("‹", color = Color.White, fontSize = 24.sp, modifier = Modifier.clickable { onBack() }.padding(horizontal = 8.dp))
            Text(session?.title ?: "会话 #$sessionId", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (session?.closed == true) Text(" · 已结束", color = Color(0xB3FFFFFF), fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text("结束会话", color = Color.White, fontSize = 13.sp,
                modifier = Modifier.clickable { Kefu.closeCurrentSession() }.padding(horizontal = 8.dp))
        }

        val listState = rememberLazyListState()
        val messages = Kefu.messages
        // Keyed on the list size, so the list jumps to the newest item whenever a message is added
        // or removed; an edit in place does not scroll. For example, 5 messages scroll to index 4.
        // An empty list is skipped because its last index would be -1.
        LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            items(messages) { m -> MessageRow(m) }
        }

        Column(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(10.dp)) {
            if (Kefu.quickReplies.isNotEmpty()) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Kefu.quickReplies.forEach { QuickReplyItem(it, input) }
                }
            }
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                ToolText("📷") { picker.launch("image/*") }
                ToolText(if (recording) "■ 发送语音" else "🎤") { toggleRecording() }
                // Cancel exists only while recording and drops the clip without sending it.
                if (recording) ToolText("取消") { recording = false; recorder.cancel() }
                ToolText("常用") { managing = !managing }
                InputBox(input, "输入回复…", Modifier.weight(1f))
                // Sends whatever is in the field and clears it at once, without waiting for the
                // send to finish.
                Box(
                    Modifier.clip(RoundedCornerShape(10.dp)).background(green)
                        .clickable { Kefu.sendText(input.value); input.value = "" }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) { Text("发送", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
            if (managing) QuickManager(editing)
        }
    }
}

/** 常用回复管理：点一条进入编辑，↑↓ 移动，删除；下方输入框新增或保存编辑。 */
@Composable
private fun QuickManager(editing: MutableState<QuickReply?>) {
    val scope = rememberCoroutineScope()
    val draft = remember { mutableStateOf("") }
    // Picking a reply copies its text into the draft, and picking another replaces it. A reset to
    // null leaves the draft alone, because the button below clears it.
    LaunchedEffect(editing.value) { editing.value?.let { draft.value = it.content } }
    val list = Kefu.quickReplies
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 220.dp).padding(top = 8.dp)) {
        items(
            count = list.size,
            key = QuickItemKey({ it.id }, list),
            contentType = QuickItemContentType(QuickItemDefaultContentType, list),
        ) { index -> QuickItemContent(list, scope, editing, index) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        InputBox(draft, if (editing.value == null) "新增常用回复" else "编辑常用回复", Modifier.weight(1f))
        ToolText(if (editing.value == null) "添加" else "保存") {
            // Whitespace is trimmed. For example, "  " becomes empty, so no request is made, yet
            // the draft and the editing state are still reset.
            val text = draft.value.trim()
            // The reply is captured before editing.value is cleared on the next line, because the
            // launched coroutine reads it later.
            val reply = editing.value
            if (text.isNotEmpty()) scope.launch { if (reply == null) Kefu.quickAdd(text) else updateQuickReply(reply, text) }
            draft.value = ""; editing.value = null
        }
    }
}

@Composable
private fun MessageRow(m: Msg) {
    // A system line is centred with no bubble, time or recall link.
    if (m.system) {
        Box(Modifier.fillMaxWidth().padding(6.dp), Alignment.Center) { Text(Kefu.readable(m.content), color = muted, fontSize = 11.sp) }
        return
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start,
    ) {
        Box(
            Modifier.widthIn(max = 260.dp).clip(RoundedCornerShape(12.dp))
                .background(if (m.mine) greenLight else Color.White).padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Voice is tested first because a voice message also carries a url; otherwise it would
            // fall into the image branch.
            when {
                m.kind == "voice" -> {
                    // Every bubble compares itself with the single shared VoicePlayer.playingUrl,
                    // so only the clip now playing shows the stop label.
                    val playing = VoicePlayer.playingUrl == m.url
                    Text((if (playing) "■ 播放中 " else "▶ 语音 ") + "${m.seconds}″", color = textMain, fontSize = 13.sp,
                        modifier = Modifier.clickable { VoicePlayer.toggle(m.url) })
                }
                m.url.isNotBlank() -> RemoteImage(m.url)
                else -> Text(Kefu.readable(m.content), color = textMain, fontSize = 13.5.sp)
            }
        }
        Row {
            Text(m.time, color = muted2, fontSize = 10.sp)
            // Recall is offered only on the agent's own messages whose id is above 0. A message
            // still at id 0, as after an HTTP send in the tests, gets no link.
            if (m.mine && m.id > 0) Text("  撤回", color = red, fontSize = 10.5.sp, modifier = Modifier.clickable { Kefu.recall(m.id) })
        }
    }
}

/** 图片消息：后台取图解码，取到前显示占位文字。 */
@Composable
private fun RemoteImage(url: String) {
    // Keyed on url, so a new url downloads again. Network errors are caught by runCatching, and
    // decodeStream returns null for data it cannot decode; either way the value stays null and the
    // placeholder remains.
    val bitmap by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) { runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() }.getOrNull() }
    }
    bitmap?.let { Image(it, contentDescription = "图片", modifier = Modifier.size(160.dp)) } ?: Text("📷 图片", color = textMain, fontSize = 13.sp)
}

@Composable
private fun ToolText(text: String, onClick: () -> Unit) {
    Text(text, color = greenDark, fontSize = 14.sp, modifier = Modifier.clickable { onClick() }.padding(horizontal = 6.dp, vertical = 8.dp))
}

@Composable
private fun InputBox(state: MutableState<String>, hint: String, modifier: Modifier) {
    Box(modifier.padding(horizontal = 6.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF4F8F6)).padding(10.dp)) {
        // The hint is drawn in the same Box beneath the field, and only while the text is empty.
        if (state.value.isEmpty()) Text(hint, color = muted2, fontSize = 13.5.sp)
        BasicTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), textStyle = TextStyle(color = textMain, fontSize = 13.5.sp))
    }
}
