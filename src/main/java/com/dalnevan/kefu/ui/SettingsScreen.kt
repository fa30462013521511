/*
 * Builds the settings page as one Compose screen: a dark header with a back arrow that calls
 * onClose, then a scrolling stack of white cards with notification notes, account details, the
 * version with an update check, and a button that opens a QR scanner. Three remembered values
 * drive it: updateInfo, checking and scanMsg. The update check and the scan handling run in
 * coroutines from the screen's scope and write back through lambdas that set that state. A
 * non-null updateInfo shows the update dialog over the page until it is dismissed.
 */
package com.dalnevan.kefu.ui

import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.core.Updater
import com.dalnevan.kefu.ui.components.UpdateDialog
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched from this scope are tied to the screen's time in composition, so a scan
    // or update check still running is cancelled when the settings screen leaves.
    val scope = rememberCoroutineScope()
    // Null means no dialog. Setting it to an Updater.Info shows UpdateDialog, and the dialog's
    // onDismiss sets it back to null.
    var updateInfo by remember { mutableStateOf<Updater.Info?>(null) }
    // Switches the button label and also guards against starting a second update check while one
    // is pending.
    var checking by remember { mutableStateOf(false) }
    // The scan flow, the token check and the update check all write to this one status line under
    // the scan button. An empty value hides the line.
    var scanMsg by remember { mutableStateOf("") }

    // The callback runs after the scanner activity returns. A cancelled scan yields null contents,
    // and the blank check below drops it along with an empty scan.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val code = result.contents
        if (!code.isNullOrBlank()) {
            // Whitespace is trimmed on both sides of the fixed prefix. For example, two spaces,
            // the prefix, a space and abc end up as just abc. Text without the prefix is only
            // trimmed.
            val raw = code.trim().removePrefix("8754qr:").trim()
            scope.launch {
                // Passes the current message and a setter so processScanResult can replace the
                // status line with its own result.
                processScanResult(raw, scanMsg) { scanMsg = it }
            }
        }
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        Row(
            Modifier.fillMaxWidth().background(ink)
                .statusBarsPadding().padding(horizontal = 14.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("‹", color = Color.White, fontSize = 24.sp, modifier = Modifier.clickable { onClose() }.padding(horizontal = 8.dp))
            Text("设置", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(14.dp)) {
            // 提醒方式
            Card("提醒方式") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("🔔 客户新消息实时提醒", color = textMain, fontSize = 12.5.sp)
                    Spacer(Modifier.weight(1f))
                }
                Text("对话在前台时，来了新消息把它顶到列表首位（不提示）", color = muted, fontSize = 11.sp)
                Spacer(Modifier.height(4.dp))
                Text("对话在后台时，仅首条新消息时提醒：下拉通知栏 + 声音/震动【同时开启】——\n“不盖周结宴菜怎么做”“宴菜有什么推荐菜品”等不再轰炸", color = muted, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                SettingsCards.alertModeChoice()
            }

            Spacer(Modifier.height(12.dp))
            // 超时未回复提醒
            Card("超时未回复提醒") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("开启推送", color = textMain, fontSize = 12.5.sp)
                    Spacer(Modifier.weight(1f))
                }
                Text("对回复超时的会话推送提醒到您的通知栏（由「Acme会话提醒」插件在后台检测），提醒后会标记为已提醒、不再重复推。需在客服配置开启；到时长自动响铃见配置", color = muted, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                SettingsCards.timeoutChoice()
            }

            Spacer(Modifier.height(12.dp))
            // 在线/离开连接
            Card(title = "连接") {
                Spacer(Modifier.height(0.dp))
                SettingsCards.connectionStatus()
            }

            Spacer(Modifier.height(12.dp))
            // 账号
            Card(title = "账号") {
                Text("当前客服：${Kefu.agentName}", color = textMain, fontSize = 12.5.sp)
                if (Kefu.myPhone.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text("手机号：${Kefu.myPhone}", color = muted, fontSize = 11.5.sp)
                }
                Spacer(Modifier.height(4.dp))
                // Only the exact string admin gets the supervisor label. Any other role, including
                // an empty one, shows the ordinary agent label.
                Text("角色：" + if (Kefu.myRole == "admin") "客服主管（全部权限）" else "普通客服", color = muted, fontSize = 11.5.sp)
                if (Kefu.myPerms.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    // Known permission codes become readable labels joined by a middle dot. An
                    // unrecognised code is shown as is, so chat plus export renders as the chat
                    // label, a dot, then export.
                    val permText = Kefu.myPerms.joinToString(" · ") { p ->
                        when (p) {
                            "chat" -> "会话"
                            "quick" -> "快捷回复"
                            "recall" -> "撤回"
                            "close" -> "结束会话"
                            "logs" -> "日志"
                            "stats" -> "统计"
                            else -> p
                        }
                    }
                    Text("权限：$permText", color = muted, fontSize = 11.5.sp)
                }
                Spacer(Modifier.height(4.dp))
                Text("权限由后台「客服账号」设置，修改后重新登录生效", color = muted2, fontSize = 11.sp)
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFFFFF1F0))
                        .clickable { Kefu.logout(); onClose() }
                        .padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("退出登录（停止后台在线）", color = red, fontSize = 13.sp) }
            }

            Spacer(Modifier.height(12.dp))
            // 版本 + 更新
            Card(title = "关于") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Acme客服 v${Updater.currentName}", color = textMain, fontSize = 12.5.sp)
                    Spacer(Modifier.weight(1f))
                    Box(
                        Modifier.clip(RoundedCornerShape(9.dp)).background(greenLight)
                            .clickable {
                                // The flag is set before the coroutine starts, so a second tap
                                // while the first check is pending does nothing. The check gets
                                // three setters: one for the status text, one for the dialog info
                                // and one for the checking flag.
                                if (!checking) {
                                    checking = true
                                    scope.launch { checkUpdate({ scanMsg = it }, { updateInfo = it }, { checking = it }) }
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                    ) { Text(if (checking) "检查中…" else "检查更新", color = greenDark, fontSize = 11.5.sp) }
                }
                Spacer(Modifier.height(4.dp))
                Text("后台常驻：客户消息实时提醒（通知栏 + 声音/震动）\n服务器：chat.acme.example", color = muted, fontSize = 11.sp)
                Spacer(Modifier.height(10.dp))
                // 扫码授权登录（电脑端后台）
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFFEFF6F2))
                        .clickable {
                            // Without an agent token the scanner is never opened, and the reason
                            // appears in the status line below instead.
                            if (Kefu.atoken.isBlank()) {
                                scanMsg = "请先登录客服账号"
                            } else {
                                scanLauncher.launch(
                                    ScanOptions().setPrompt("对准电脑上的后台登录二维码").setBeepEnabled(false).setOrientationLocked(false),
                                )
                            }
                        }
                        .padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("📷 扫码授权登录（电脑端后台）", color = greenDark, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold) }
                Spacer(Modifier.height(6.dp))
                Text("在电脑上打开 admin.acme.example，用这里的扫码确认即可登录后台（仅客服主管可批准）", color = muted2, fontSize = 10.5.sp, lineHeight = 16.sp)
                // Shows whatever text the scan flow, the token check or the update check last set.
                // The line stays empty until one of them reports.
                if (scanMsg.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(scanMsg, color = greenDark, fontSize = 11.5.sp)
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }

    // 更新弹窗
    updateInfo?.let { info ->
        UpdateDialog(info = info, onDismiss = { updateInfo = null })
    }
}

/**
 * Shared card shell: a rounded white panel with a bold title and an 8 dp gap, then the caller's
 * content inside the same Column, so several children stack vertically.
 */
@Composable
private fun Card(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(14.dp),
    ) {
        Text(title, color = textMain, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/**
 * Pill-shaped toggle whose on flag switches background, text colour and font weight together.
 * Tapping only calls onClick, so the caller owns and updates the on state.
 */
@Composable
internal fun Chip(label: String, active: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(9.dp))
            .background(if (active) greenLight else Color(0xFFF3F6F4))
            .clickable { onClick() }
            .padding(horizontal = 11.dp, vertical = 7.dp),
    ) { Text(label, color = if (active) greenDark else muted, fontSize = 12.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal) }
}
