/*
 * When the receiver fires, it restarts the foreground KefuService for a logged-in agent, or shows
 * a hint notification if the start is refused.
 */
package com.dalnevan.kefu.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** 开机自启：若已登录则拉起前台服务；拉起失败则发通知提示 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A blank token means no login, so nothing starts and no hint is shown.
        if (Kefu.atoken.isBlank()) return
        try {
            ContextCompat.startForegroundService(context, Intent(context, KefuService::class.java))
        } catch (_: Exception) {
            // 服务启动失败时改发通知提示
            KefuNotifier.init(context)
            KefuNotifier.bootHint()
        }
    }
}
