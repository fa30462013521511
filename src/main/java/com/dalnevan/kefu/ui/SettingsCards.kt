/*
 * Holds three composable blocks for a settings screen, each reading current values from Kefu and
 * writing back only through Kefu's change or reconnect calls. A chip is marked active by comparing
 * Kefu's current value with that chip's own literal, so a stored value outside the listed options
 * leaves every chip unhighlighted.
 */
@file:Suppress("all")

package com.dalnevan.kefu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalnevan.kefu.core.Kefu

internal object SettingsCards {

  // Alert mode choice: ring + vibrate, vibrate only, or silent.
  internal val alertModeChoice: @Composable () -> Unit = @Composable {
    Row(
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.Start,
    ) {
      // Each mode string ("all", "vibrate", "silent") serves as both the active test and the
      // argument to changeAlertMode, so a chip's check and its action must use the same literal.
      Chip(label = "响铃+震动", active = Kefu.alertMode == "all", onClick = { Kefu.changeAlertMode("all") })
      Spacer(modifier = Modifier.width(8.dp))
      Chip(label = "仅震动", active = Kefu.alertMode == "vibrate", onClick = { Kefu.changeAlertMode("vibrate") })
      Spacer(modifier = Modifier.width(8.dp))
      Chip(label = "静音", active = Kefu.alertMode == "silent", onClick = { Kefu.changeAlertMode("silent") })
    }
    Spacer(modifier = Modifier.height(8.dp))
    // The hint uses the shared muted colour at 11 sp, matching the hint under the timeout chips.
    Text(
      text = "客户发来新消息时的提醒方式；静音只显示通知，不响不震。", color = muted, fontSize = 11.sp,
    )
  }

  // Repeat-reminder timeout choice in seconds; 0 turns it off.
  internal val timeoutChoice: @Composable () -> Unit = @Composable {
    Row(
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.Start,
    ) {
      // The off chip is active only when timeoutSec is exactly 0, and a stored value such as 45
      // matches no chip at all.
      Chip(label = "关闭", active = Kefu.timeoutSec == 0, onClick = { Kefu.changeTimeout(0) })
      Spacer(modifier = Modifier.width(8.dp))
      Chip(label = "30 秒", active = Kefu.timeoutSec == 30, onClick = { Kefu.changeTimeout(30) })
      Spacer(modifier = Modifier.width(8.dp))
      Chip(label = "60 秒", active = Kefu.timeoutSec == 60, onClick = { Kefu.changeTimeout(60) })
      Spacer(modifier = Modifier.width(8.dp))
      Chip(label = "120 秒", active = Kefu.timeoutSec == 120, onClick = { Kefu.changeTimeout(120) })
    }
    Spacer(modifier = Modifier.height(8.dp))
    Text(
      text = "客户消息到达后，超过设定时间还没点开会话/回复，就再提醒一次，直到处理为止。", color = muted, fontSize = 11.sp,
    )
  }

  // Connection status line with a manual reconnect button.
  internal val connectionStatus: @Composable () -> Unit = @Composable {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      // For example, status "error" shows the re-login prompt in muted colour, and only "open"
      // switches to greenDark. Any other string, including an unexpected one, falls to the else
      // text.
      Text(
        text = when (Kefu.status) {
          "open" -> "已连接 service.example"
          "connecting" -> "正在连接…"
          "error" -> "口令失效，请重新登录"
          "closed" -> "连接已断开（自动重连中）"
          else -> "未连接"
        }, color = if (Kefu.status == "open") greenDark else muted, fontSize = 12.5.sp,
      )
      // The weighted spacer takes the leftover row width, so the reconnect button stays at the
      // right end however long the status text is.
      Spacer(modifier = Modifier.weight(1f))
      Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
          .clip(RoundedCornerShape(8.dp))
          .background(Color(0xFFF1F8F4))
          .clickable { Kefu.reconnectNow() }
          .padding(horizontal = 12.dp, vertical = 7.dp),
      ) {
        Text(
          text = "立即重连", color = greenDark, fontSize = 12.sp,
        )
      }
    }
  }
}
