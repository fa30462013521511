/*
 * Draws one quick reply as a rounded, single-line chip; tapping it copies the reply's text into
 * the shared input state, replacing whatever was typed, instead of sending it.
 */
package com.dalnevan.kefu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.kefu.core.QuickReply

@Composable
internal fun QuickReplyItem(reply: QuickReply, input: MutableState<String>) {
    // Clip comes first so the fill and ripple stay inside the corners; padding follows clickable,
    // so the whole padded chip takes taps.
    Box(
        Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(Color(0xFFF1F8F4))
            .clickable { input.value = reply.content }
            .padding(horizontal = 11.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) { Text(reply.content, color = greenDark, fontSize = 12.sp, maxLines = 1) }
}
