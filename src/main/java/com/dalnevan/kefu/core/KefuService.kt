/*
 * Keeps a foreground service alive with the persistent notice and restarts the Kefu connection
 * whenever the system starts it. onCreate must call KefuNotifier.init before startForeground,
 * because ongoingNotification throws without it.
 */
package com.dalnevan.kefu.core

import android.app.Service
import android.content.Intent
import android.os.IBinder

// 前台服务：挂常驻通知，被系统拉起时把 Kefu 的连接拉回来。
class KefuService : Service() {
    override fun onCreate() {
        super.onCreate()
        KefuNotifier.init(this)
        // The shared ONGOING_ID lets later ongoing() calls update this same notice.
        startForeground(KefuNotifier.ONGOING_ID, KefuNotifier.ongoingNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 只在有口令且未连上、也不在连接中时才重连。
        if (Kefu.atoken.isNotBlank() && Kefu.status != "open" && Kefu.status != "connecting") {
            Kefu.connect()
        }
        // START_STICKY：服务若在清内存时被杀，系统会带着 null intent 重新拉起它。
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
    }
}
