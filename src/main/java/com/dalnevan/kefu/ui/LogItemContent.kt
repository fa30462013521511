/*
 * One log entry: its event and time, then the member, the detail and the ip when they are set.
 */
package com.dalnevan.kefu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.kefu.core.LogItem

/**
 * Lays out one LogItem as a white card. The event and createdAt share the first row, with a
 * weighted spacer pushing the time to the right edge. Each later line appears only when its field
 * holds something.
 */
@Composable
fun LogItemContent(log: LogItem) {
    Column(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row {
            Text(log.event, color = textMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text(log.createdAt, color = muted2, fontSize = 11.sp)
        }
        // A memberId of 0 or below means no member, so "#0" is never shown.
        if (log.memberId > 0) Text("会员 #${log.memberId}", color = muted, fontSize = 11.5.sp)
        // isNotBlank also hides a detail made only of whitespace.
        if (log.detail.isNotBlank()) Text(log.detail, color = textMain, fontSize = 12.sp)
        if (log.ip.isNotBlank()) Text("IP ${log.ip}", color = muted2, fontSize = 10.5.sp)
    }
}
