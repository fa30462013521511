/*
 * Robolectric tests of the alert path: unread reminders that repeat after the timeout,
 * notification taps that open the chat, the foreground service across login, a dropped socket and
 * logout, and the boot receiver. The tests use KefuTestBase helpers such as startLoggedIn,
 * customerWrites and until. They read posted notifications back by id: 1000 plus the session id
 * for a chat, and 2000 for the boot hint.
 */
package com.dalnevan.kefu

import android.app.Notification
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import com.dalnevan.kefu.core.BootReceiver
import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.core.KefuNotifier
import com.dalnevan.kefu.core.KefuService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class AlertsTest : KefuTestBase() {
    private fun title(n: Notification?) = n?.extras?.getString(Notification.EXTRA_TITLE)
    private val boot = Intent(Intent.ACTION_BOOT_COMPLETED)

    @Test fun unreadReminderRepeatsAfterTimeoutUntilChatOpens() {
        startLoggedIn()
        // A 1-second timeout lets the repeat be reached with a short wait.
        Kefu.changeTimeout(1)
        val sid = customerWrites("还有人吗")
        Kefu.checkUnreadTimeout()
        assertEquals("新消息 · ${titleOf(sid)}", title(notifications.getNotification(1000 + sid)))
        // Both waits are needed. Sleeping 1100 ms moves the real clock past the 1000 ms timeout,
        // and idling the main looper runs any task queued for that span.
        Thread.sleep(1100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        Kefu.checkUnreadTimeout()
        assertEquals("仍未回复 · ${titleOf(sid)}", title(notifications.getNotification(1000 + sid)))
        // Opening the chat must remove that session's reminder.
        tap(titleOf(sid))
        assertNull(notifications.getNotification(1000 + sid))
    }

    @Test fun notificationTapOpensThatChatWhileRunningAndAtLaunch() {
        startLoggedIn()
        val sid = customerWrites("点通知进来")
        val tapIntent = shadowOf(notifications.getNotification(1000 + sid).contentIntent).savedIntent
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(tapIntent)) }
        until("chat opened") { Kefu.currentSessionId == sid && shows("点通知进来") }
        start(Intent(tapIntent))
        until("chat opened at launch") { Kefu.currentSessionId == sid && shows("结束会话") }
    }

    @Test fun serviceRunsInForegroundAfterLoginReconnectsAndStopsOnLogout() {
        startLoggedIn()
        assertEquals(KefuService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(KefuService::class.java).create()
        assertEquals(KefuNotifier.ONGOING_ID, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals("8754客服 · 在线", title(shadowOf(service.get()).lastForegroundNotification))
        backend.dropSockets()
        until("drop seen") { Kefu.status == "closed" }
        Kefu.reconnectJob?.cancel() // the reconnect is left to the service, not to the app's own retry
        // A start command is what makes the service reconnect after the app's own retry was
        // cancelled.
        service.startCommand(0, 1)
        until("reconnected") { Kefu.status == "open" }
        Kefu.logout()
        assertEquals(KefuService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test fun bootStartsServiceOnlyWhenLoggedInAndHintsWhenRefused() {
        // With no saved login, the boot broadcast must start nothing.
        restartProcess()
        BootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedService)
        savedLogin()
        restartProcess()
        BootReceiver().onReceive(app, boot)
        assertEquals(KefuService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A context that refuses foreground starts makes the receiver take its fallback path,
        // which posts the hint notification 2000.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) = throw IllegalStateException("not allowed from the background")
        }
        BootReceiver().onReceive(refusing, boot)
        assertEquals("8754客服未在线", title(notifications.getNotification(2000)))
    }
}
