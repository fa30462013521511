/*
 * Checks the settings screen: the alert and timeout chips and their effect on notifications and
 * after a restart, the account card, logout, the update dialog at start and on demand, and
 * approving a desktop login by scanning a code.
 */
package com.dalnevan.kefu

import android.app.Activity
import android.content.Intent
import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.core.KefuNotifier
import com.dalnevan.kefu.core.KefuService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : KefuTestBase() {
    /**
     * Fakes the scanner: taps the scan button, takes the activity it started for a result, and
     * answers it with RESULT_OK and the raw text in SCAN_RESULT.
     */
    private fun scan(raw: String) {
        tap("📷 扫码授权登录（电脑端后台）")
        scenario!!.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", raw))
        }
    }

    @Test fun chipsAccountCardAndLogout() {
        startLoggedIn()
        tap("设置")
        tap("仅震动")
        tap("30 秒")
        assertEquals("vibrate", Kefu.alertMode)
        assertTrue(shows("当前客服：小王") && shows("手机号：$ADMIN") && shows("角色：客服主管（全部权限）"))
        assertTrue(shows("权限：会话 · 快捷回复 · 撤回 · 结束会话 · 日志 · 统计 · refer"))
        val sid = customerWrites("震动提醒一下")
        assertEquals(KefuNotifier.CH_VIB, notifications.getNotification(1000 + sid).channelId)
        // After a simulated new process start, both choices are expected to still be set.
        start()
        assertEquals("vibrate", Kefu.alertMode)
        assertEquals(30, Kefu.timeoutSec)
        tap("设置")
        tap("退出登录（停止后台在线）")
        assertTrue(shows("登录工作台"))
        assertEquals(KefuService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun startupUpdateDialogSkipsClosedVersionButNotNewerOrForced() {
        // The backend is shared by all tests, so finally puts back the baseline version that the
        // other tests expect to be current.
        try {
            backend.setVersion(9, "1.2.4", false)
            start()
            until("dialog") { shows("发现新版本 v1.2.4") }
            tap("以后再说")
            start(); settle()
            assertFalse(shows("发现新版本 v1.2.4"))
            backend.setVersion(10, "1.2.5", true)
            start()
            until("newer, forced") { shows("发现新版本 v1.2.5（需更新）") }
            tap("以后再说")
            // After being dismissed, a forced update shows again on the next start, unlike the
            // skipped non-forced one.
            start()
            until("forced again") { shows("发现新版本 v1.2.5（需更新）") }
        } finally { backend.setVersion(8, "1.2.3", false) }
    }

    @Test fun manualCheckSaysLatestOrShowsDialog() {
        try {
            startLoggedIn()
            tap("设置")
            tap("检查更新")
            until("latest") { shows("已是最新版本 v1.2.3") }
            backend.setVersion(9, "1.2.4", false)
            tap("检查更新")
            until("dialog") { shows("发现新版本 v1.2.4") }
            tap("立即更新")
            assertEquals("https://example.com/kefu.apk", shadowOf(app).nextStartedActivity.dataString)
        } finally { backend.setVersion(8, "1.2.3", false) }
    }

    @Test fun scannedDesktopLoginIsApprovedOrAsksToLogInFirst() {
        startLoggedIn()
        tap("设置")
        val secret = backend.newQrSecret()
        // Leading spaces and a space after the prefix are expected to be accepted when the scanned
        // text is read.
        scan("  8754qr: $secret")
        until("approved") { shows("已批准，电脑上会自动进入") }
        assertTrue(secret in backend.approvedQr)
        Kefu.logout()
        tap("📷 扫码授权登录（电脑端后台）")
        assertTrue(shows("请先登录客服账号"))
    }

    @Test fun refusedApprovalShowsItsMessage() {
        startLoggedIn(AGENT)
        tap("设置")
        scan("8754qr:" + backend.newQrSecret())
        // The backend's approve route accepts only the admin role, so the non-admin account gets
        // the 403 message, which the app is expected to show.
        until("refused") { shows("仅客服主管可批准") }
    }
}
