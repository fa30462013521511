/*
 * Hosts the whole Compose UI and picks the visible screen from three observable fields on the
 * activity: login when there is no token, then chat, then the session list, with logs, settings
 * and an update dialog stacked on top. An intent with a positive session_id, at launch or while
 * running, sets openSession so chat opens directly. Resume and pause toggle Kefu.inForeground, and
 * resume also restarts the service. Root checks for updates once, and once a token exists it
 * starts the service, connects when idle and asks once for notification permission on Android 13
 * and later.
 *
 * Draws the text in Kefu.notice as a small dark toast near the top of the screen and blanks that
 * text after a delay, so showing a message only takes assigning Kefu.notice.
 */
package com.dalnevan.kefu

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.core.Updater
import com.dalnevan.kefu.ui.ChatScreen
import com.dalnevan.kefu.ui.KefuTheme
import com.dalnevan.kefu.ui.LoginScreen
import com.dalnevan.kefu.ui.LogsScreen
import com.dalnevan.kefu.ui.SessionsScreen
import com.dalnevan.kefu.ui.SettingsScreen
import com.dalnevan.kefu.ui.bg
import com.dalnevan.kefu.ui.components.UpdateDialog
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    // 当前打开的会话；null 表示停留在会话列表
    private var openSession by mutableStateOf<Int?>(null)
    /**
     * Overlay flags: either screen is drawn above the base screen rather than replacing it.
     */
    private var showLogs by mutableStateOf(false)
    private var showSettings by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // 切回应用主题
        setTheme(R.style.Theme_Kefu)
        // The theme is applied before super.onCreate so it is in place before the window is set
        // up.
        super.onCreate(savedInstanceState)

        // 启用边到边，状态栏/导航栏透明
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
        )

        // Runs before setContent, so the first composition already shows the chat when launched
        // from a notification.
        handleIntent(intent)
        setContent { KefuTheme { Root() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * 通知点击带 session_id extra 进来时，直接打开对应会话。
     */
    private fun handleIntent(intent: Intent?) {
        // A null intent or missing extra gives 0, and anything not above 0, such as -3, leaves the
        // current screen unchanged.
        val id = intent?.getIntExtra("session_id", 0) ?: 0
        if (id > 0) {
            openSession = id
            intent?.removeExtra("session_id")  // 防 onNewIntent 二次触发
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume and cleared on every pause, so it is true only while the activity is
        // resumed.
        Kefu.inForeground = true
        Kefu.startService()
    }

    override fun onPause() {
        super.onPause()
        Kefu.inForeground = false
    }

    @Composable
    private fun Root() {
        val ctx = LocalContext.current
        // The result callback is empty, so a denial changes nothing in the UI.
        val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

        // 本次组合内是否已请求过通知权限
        var asked by remember { mutableStateOf(false) }

        // ---- 更新对话框 ----
        // 启动时检查一次：服务端返回 update 且版本号不是被跳过的，就弹 UpdateDialog。
        var updateInfo by remember { mutableStateOf<Updater.Info?>(null) }
        LaunchedEffect(Unit) {
            // A thrown exception or a null result ends the effect without showing a dialog.
            val info = runCatching { Updater.check() }.getOrNull() ?: return@LaunchedEffect
            // force 永远弹；无 force 时遵守"跳过此版本"记忆
            if (info.force || Updater.skippedCode(ctx) != info.code) {
                updateInfo = info
            }
        }

        // 已登录（atoken 非空）时拉起 service，必要时补连，并请求通知权限
        LaunchedEffect(Kefu.atoken) {
            // The effect is keyed on atoken, so it runs again whenever the token changes,
            // including after login.
            if (Kefu.atoken.isNotBlank()) {
                Kefu.startService()
                // Connects only when status is exactly "idle".
                if (Kefu.status == "idle") Kefu.connect()
                if (!asked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Set before launching so later token changes do not request again; it resets
                    // only if Root leaves composition.
                    asked = true
                    notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }

        // 返回键：先关日志，再关设置，最后退出会话
        BackHandler(enabled = showLogs) { showLogs = false }
        // The conditions make at most one handler enabled at a time, matching the closing order
        // logs, settings, chat.
        BackHandler(enabled = showSettings && !showLogs) { showSettings = false }
        BackHandler(enabled = openSession != null && !showLogs && !showSettings) { openSession = null }

        // Children later in this Box draw on top, so overlays, the dialog and NoticeHost cover the
        // base screen.
        Box(
            modifier = Modifier.fillMaxSize().background(bg),
            contentAlignment = Alignment.TopStart
        ) {
            // 未登录强制 Login；否则会话页或会话列表
            if (Kefu.atoken.isBlank()) {
                LoginScreen()
            } else if (openSession != null) {
                ChatScreen(openSession!!) { openSession = null }
            } else {
                SessionsScreen(
                    { openSession = it },
                    { showLogs = true },
                    { showSettings = true },
                )
            }
            // Drawn even above LoginScreen if the flag is set while there is no token.
            if (showLogs) {
                LogsScreen { showLogs = false }
            }
            if (showSettings) {
                SettingsScreen { showSettings = false }
            }
            updateInfo?.let { info ->
                UpdateDialog(info) {
                    // 非 force 时记一笔"跳过此版本"
                    if (!info.force) Updater.skipVersion(ctx, info.code)
                    // Clearing the state hides the dialog; the check runs again only when Root is
                    // composed anew.
                    updateInfo = null
                }
            }
            // Composed last, so it sits above every other layer.
            NoticeHost()
        }
    }
}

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
