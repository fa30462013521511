/*
 * Draws the text in Kefu.notice as a small dark toast near the top of the screen and blanks that
 * text after a delay, so showing a message only takes assigning Kefu.notice.
 */
package com.dalnevan.kefu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.kefu.core.Kefu
import kotlinx.coroutines.delay

/** 轻提示浮层：2.6 秒后自动清除 */
@Composable
private fun NoticeHost() {
    val notice = Kefu.notice
    // Keying the effect on the text restarts the timer whenever a different notice arrives, and
    // the older timer is cancelled.
    LaunchedEffect(notice) {
        // Rechecking the live value means the timer only clears the notice it was started for.
        if (notice.isNotEmpty()) { delay(2600); if (Kefu.notice == notice) Kefu.notice = "" }
    }
    if (notice.isNotEmpty()) {
        Box(Modifier.fillMaxSize().padding(top = 96.dp), contentAlignment = Alignment.TopCenter) {
            // The colour is ARGB, and the leading E6 makes the background about 90% opaque.
            Box(
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xE6111827))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Text(notice, color = Color.White, fontSize = 13.sp)
            }
        }
    }
}
