/*
 * Posts the app's local notifications: the persistent foreground-service notice, per-session
 * message alerts and a boot reminder. init must run first, because it stores the application
 * context and NotificationManager and, on API 26 and later, creates four channels. Before init,
 * every call quietly does nothing, except ongoingNotification, which throws. Message alerts pick
 * their channel from Kefu.alertMode, because on API 26 and later sound and vibration are fixed per
 * channel. Every notify and cancel call sits in runCatching, so failures are swallowed.
 */
package com.dalnevan.kefu.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dalnevan.kefu.MainActivity
import com.dalnevan.kefu.R

// 本机通知。
// 响不响、震不震，以 alertMode 为准（见 Kefu.alertMode），所以消息渠道按三种模式各建一个。
object KefuNotifier {
    const val CH_ALL = "kefu_msg_all"
    const val CH_VIB = "kefu_msg_vibrate"
    const val CH_SILENT = "kefu_msg_silent"
    const val CH_SERVICE = "kefu_service"
    /**
     * KefuService passes the same value, 100, to startForeground, so ongoing() replaces the
     * foreground notice in place instead of posting a second one.
     */
    const val ONGOING_ID = 100

    /**
     * Both stay null until init; the methods below check one of them and bail out while it is
     * null.
     */
    private var nm: NotificationManager? = null
    private var ctx: Context? = null

    fun init(c: Context) {
        ctx = c.applicationContext
        nm = ctx!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // No channels are created below API 26; there the priority set on each builder is used
        // instead.
        if (Build.VERSION.SDK_INT >= 26) {
            val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            val all = NotificationChannel(CH_ALL, "新消息提醒（响铃+震动）", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "客户发来新消息、超时未回复时提醒"
                enableVibration(true)
                // Wait 0 ms, vibrate 350 ms, pause 180 ms, vibrate 350 ms.
                vibrationPattern = longArrayOf(0, 350, 180, 350)
                setSound(sound, attrs)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            val vib = NotificationChannel(CH_VIB, "新消息提醒（仅震动）", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "客户发来新消息时只震动"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 350, 180, 350)
                // A null sound removes the default sound that a high-importance channel would
                // otherwise play.
                setSound(null, null)
            }
            val silent = NotificationChannel(CH_SILENT, "新消息提醒（静音）", NotificationManager.IMPORTANCE_LOW).apply {
                description = "只在通知栏显示，不响不震"
                setSound(null, null)
                enableVibration(false)
            }
            // 前台服务的常驻通知：静音、低优先级。
            val svc = NotificationChannel(CH_SERVICE, "客服在线状态", NotificationManager.IMPORTANCE_LOW).apply {
                description = "保持与 8754 客服系统的长连接"
                setShowBadge(false)
                setSound(null, null)
            }
            // Running this again on each init is harmless, because existing channels keep the
            // sound and vibration settings the user has changed.
            nm?.createNotificationChannels(listOf(all, vib, silent, svc))
        }
    }

    /**
     * Any value other than "vibrate" or "silent", including an empty or unknown one, falls back to
     * the ring-and-vibrate channel.
     */
    private fun channel(): String = when (Kefu.alertMode) {
        "vibrate" -> CH_VIB
        "silent" -> CH_SILENT
        else -> CH_ALL
    }

    /**
     * Returns null before init, which leaves the notification with no tap action. For session 42,
     * the request code is 42 and the extra is session_id=42, so each session gets its own
     * PendingIntent. Calls with 0 share request code 0 and just refresh that one intent.
     */
    private fun openIntent(sessionId: Int): PendingIntent? {
        val context = ctx ?: return null
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front
            // instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (sessionId > 0) putExtra("session_id", sessionId)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(context, if (sessionId > 0) sessionId else 0, intent, flags)
    }

    /**
     * Throws rather than returning null because startForeground needs a notification. The text is
     * a snapshot of Kefu's state, so calling ongoing() again refreshes it.
     */
    fun ongoingNotification(): Notification {
        val context = ctx ?: throw IllegalStateException("KefuNotifier 未初始化")
        val (title, text) = when (Kefu.status) {
            "open" -> "8754客服 · 在线" to "未读 ${Kefu.unreadCount} · 进行中 ${Kefu.overview.open} · 在线会员 ${Kefu.online}"
            "error" -> "8754客服 · 口令失效" to "请重新登录"
            "closed" -> "8754客服 · 断线重连中…" to "点开进入工作台（会自动重连）"
            "connecting" -> "8754客服 · 连接中…" to "正在连接客服系统"
            else -> "8754客服 · 待连接" to "点开进入工作台"
        }
        return NotificationCompat.Builder(context, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_kefu)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openIntent(0))
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setNumber(Kefu.unreadCount) // 角标
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * Reposts under ONGOING_ID so the existing notice's text and badge count update.
     */
    fun ongoing() {
        if (ctx == null) return
        runCatching { nm?.notify(ONGOING_ID, ongoingNotification()) }
    }

    // 1000 + sessionId 做通知 ID：同一会话的提示顶掉旧的、不堆叠，新消息也能再响一次（onlyAlertOnce=false）。
    // 响铃与震动：API 26 起由渠道决定，更低版本由 setDefaults 按同一模式决定。
    fun message(sessionId: Int, title: String, body: String, repeat: Boolean = false) {
        val context = ctx ?: return
        val n = NotificationCompat.Builder(context, channel())
            .setSmallIcon(R.drawable.ic_stat_kefu)
            .setContentTitle((if (repeat) "仍未回复 · " else "新消息 · ") + title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openIntent(sessionId))
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setPriority(if (Kefu.alertMode == "silent") NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            .setDefaults(when (channel()) { CH_ALL -> NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE; CH_VIB -> NotificationCompat.DEFAULT_VIBRATE; else -> 0 })
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setNumber(Kefu.unreadCount) // 角标
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setWhen(System.currentTimeMillis())
            .setGroup("kefu")
            .build()
        // For example, session 7 posts as id 1007, and cancel(7) removes exactly that one.
        runCatching { nm?.notify(1000 + sessionId, n) }
    }

    fun cancel(sessionId: Int) {
        runCatching { nm?.cancel(1000 + sessionId) }
    }

    fun cancelAll() { runCatching { nm?.cancelAll() } }

    // 开机自启受限时的提醒：点开回到工作台恢复在线。
    fun bootHint() {
        val context = ctx ?: return
        val n = NotificationCompat.Builder(context, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_kefu)
            .setContentTitle("8754客服未在线")
            .setContentText("系统限制了开机自启，点一下恢复在线接客")
            .setContentIntent(openIntent(0))
            .setAutoCancel(true)
            .build()
        // With the fixed id 2000, a repeated hint replaces the earlier one. The low-importance
        // service channel makes it arrive without sound.
        runCatching { nm?.notify(2000, n) }
    }
}
