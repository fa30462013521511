/*
 * The session list after login: a dark header with the agent, the connection status, unread and
 * online counts, a refresh and the ways into logs and settings; the overview numbers for an agent
 * with the "stats" permission; then Kefu.sessions, in Kefu's order, one SessionRow each, or a
 * placeholder while there are none. The list is refreshed once when the screen opens.
 */
package com.dalnevan.kefu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.core.Session
import kotlinx.coroutines.launch

/**
 * Reads Kefu's shared state during composition: agentName, status, unreadCount, online, myPerms,
 * overview and sessions. The screen therefore redraws as Kefu updates them.
 * refreshSessionsForScreen runs when the screen enters composition, and refreshSessionsForHeader
 * runs from the ↻ button in a coroutine tied to this screen. Rows are built by SessionItemContent,
 * which is given onOpen so that a tap passes the session id up.
 */
@Composable
fun SessionsScreen(onOpen: (Int) -> Unit, onLogs: () -> Unit, onSettings: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so this runs once each time the screen enters composition and never on a
    // plain recomposition.
    LaunchedEffect(Unit) { refreshSessionsForScreen() }

    Column(Modifier.fillMaxSize().background(bg)) {
        Column(Modifier.fillMaxWidth().background(ink).statusBarsPadding().padding(horizontal = 14.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Kefu.agentName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text("↻", color = Color.White, fontSize = 18.sp,
                    modifier = Modifier.clickable { scope.launch { refreshSessionsForHeader() } }.padding(horizontal = 8.dp))
                Text("日志", color = Color.White, fontSize = 13.sp, modifier = Modifier.clickable { onLogs() }.padding(horizontal = 8.dp))
                Text("设置", color = Color.White, fontSize = 13.sp, modifier = Modifier.clickable { onSettings() }.padding(horizontal = 8.dp))
            }
            Spacer(Modifier.height(4.dp))
            // Any status outside the four listed, including an unexpected one, shows "未连接". For
            // example, "closed" reads as reconnecting rather than offline.
            val status = when (Kefu.status) {
                "open" -> "在线"
                "connecting" -> "连接中…"
                "closed" -> "断线重连中…"
                "error" -> "口令失效"
                else -> "未连接"
            }
            Text("$status · 未读 ${Kefu.unreadCount} · 在线会员 ${Kefu.online}", color = Color(0xB3FFFFFF), fontSize = 12.sp)
        }
        // The overview row is drawn only when myPerms contains "stats"; everyone else goes
        // straight from the header to the list.
        if (Kefu.myPerms.contains("stats")) {
            val o = Kefu.overview
            Row(Modifier.fillMaxWidth().background(Color.White).padding(vertical = 10.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                // The five figures always appear in this order, each as a number over its label.
                Stat("会话", o.sessions); Stat("进行中", o.open); Stat("消息", o.messages); Stat("未读", o.unread); Stat("会员", o.members)
            }
        }
        val list = Kefu.sessions
        // With no sessions, the placeholder fills the whole remaining area instead of an empty
        // list.
        if (list.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { Text("暂无会话", color = muted, fontSize = 13.sp) }
        } else {
            // The row content is called directly: its compiled form does not dispatch as a function value.
            val content = SessionItemContent(list, onOpen)
            LazyColumn(Modifier.fillMaxSize().navigationBarsPadding()) {
                items(
                    count = list.size,
                    key = ItemKeyLambda({ (it as Session).id }, list),
                    contentType = ItemContentTypeLambda(NullItemLambda, list),
                ) { content(this, it) }
            }
        }
    }
}

@Composable
private fun Stat(label: String, value: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, color = muted, fontSize = 11.sp)
    }
}

/** 会话列表的一行：标题、在线标记、最后一条消息、时间、未读角标、已结束状态与房源标题。 */
@Composable
fun SessionRow(s: Session, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color.White).clickable { onClick() }.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is grey for an ended session and green otherwise. take(1) on an empty title
        // gives "", so the circle is then left blank.
        Box(Modifier.size(40.dp).clip(CircleShape).background(if (s.closed) muted2 else green), contentAlignment = Alignment.Center) {
            Text(s.title.take(1), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.title, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                if (s.online) Text(" · 在线", color = green, fontSize = 11.sp)
                if (s.closed) Text(" · 已结束", color = muted, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                Text(s.time, color = muted2, fontSize = 11.sp)
            }
            if (s.lastHouseTitle.isNotBlank()) Text("🏠 ${s.lastHouseTitle}", color = greenDark, fontSize = 11.sp, maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the preview shrink to one truncated line and leaves room for the
                // unread badge.
                Text(Kefu.readable(s.lastMsg), color = muted, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
                // The badge appears only for a positive unread count.
                if (s.unread > 0) {
                    Box(Modifier.clip(RoundedCornerShape(9.dp)).background(red).padding(horizontal = 6.dp, vertical = 1.dp)) {
                        Text("${s.unread}", color = Color.White, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
