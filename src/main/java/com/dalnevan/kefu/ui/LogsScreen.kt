/*
 * Shows a full-screen list of log entries held by Kefu, with a header holding a back arrow that
 * calls onClose and a refresh arrow that reloads. Logs are loaded once when the screen enters
 * composition and again on each refresh tap. The body shows a centred placeholder while Kefu.logs
 * is empty, otherwise a lazy list that renders each entry through LogItemContent.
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.kefu.core.Kefu
import kotlinx.coroutines.launch

@Composable
fun LogsScreen(onClose: () -> Unit) {
    // Keying on Unit runs the load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { Kefu.loadLogs() }

    Column(
        modifier = Modifier.fillMaxSize().background(bg),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(ink)
                .statusBarsPadding().padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("‹", color = Color.White, fontSize = 24.sp,
                modifier = Modifier.clickable { onClose() }.padding(horizontal = 8.dp))
            Text("操作日志", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes all leftover width, pushing the refresh arrow to the far
            // end of the header.
            Spacer(Modifier.weight(1f))
            Text("↻", color = Color.White, fontSize = 18.sp,
                modifier = Modifier.clickable {
                    // A click handler is not a suspend context, so the reload is launched in
                    // Kefu.scope.
                    Kefu.scope.launch { Kefu.loadLogs() }
                }.padding(horizontal = 8.dp))
        }
        if (Kefu.logs.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("暂无日志", color = muted, fontSize = 13.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().navigationBarsPadding()) {
                // Keys must be unique in a LazyColumn, or it throws. Combining id and createdAt,
                // e.g. id 7 at 1700 gives "7_1700", stays unique when two entries share an id but
                // not a timestamp.
                items(Kefu.logs, key = { "${it.id}_${it.createdAt}" }) { log ->
                    LogItemContent(log)
                }
            }
        }
    }
}
