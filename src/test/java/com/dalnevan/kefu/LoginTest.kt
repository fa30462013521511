/*
 * Runs the login screen through the UI: which screen a fresh start shows with and without a saved
 * token, how the code button checks the phone and counts down, and what happens with short, wrong
 * and correct codes.
 */
package com.dalnevan.kefu

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalnevan.kefu.core.Kefu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : KefuTestBase() {
    /**
     * Editable fields in tree order; these tests use index 0 as the phone field and index 1 as the
     * code field.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    @Test fun startShowsLoginWithoutTokenAndSessionsWithOne() {
        start()
        assertTrue(shows("登录工作台"))
        savedLogin()
        start()
        until("sessions list") { shows("张先生") }
        assertTrue(shows("小王"))
    }

    @Test fun codeRequestShowsTipAndCountdownAndInvalidPhoneKeepsButtonOff() {
        start()
        field(0).performTextInput("1280000000")
        compose.onNodeWithText("获取验证码").assertIsNotEnabled()
        field(0).performTextReplacement(ADMIN)
        compose.onNodeWithText("获取验证码").assertIsEnabled()
        tap("获取验证码")
        until("tip") { shows("验证码已发送", substring = true) }
        assertTrue(shows("60s"))
        // Advances only the Compose test clock, so one second of the countdown passes without
        // waiting in real time.
        compose.mainClock.advanceTimeBy(1000)
        assertTrue(shows("59s"))
        compose.onNodeWithText("59s").assertIsNotEnabled()
    }

    @Test fun goodCodeOpensSessionsWrongOrShortCodeShowsError() {
        start()
        field(0).performTextInput(AGENT)
        tap("获取验证码")
        until("code") { backend.codes[AGENT] != null && shows("60s") }
        field(1).performTextInput("12")
        tap("登录工作台")
        // Checked right after the tap, without waiting on the backend.
        assertTrue(shows("请输入短信验证码"))
        val good = backend.codes.getValue(AGENT)
        // Picks a six-digit code that is certain to differ from the real one.
        field(1).performTextReplacement(if (good == "000000") "111111" else "000000")
        tap("登录工作台")
        until("error line") { shows("验证码错误或已过期") }
        assertEquals("", Kefu.atoken)
        field(1).performTextReplacement(good)
        tap("登录工作台")
        until("sessions list") { Kefu.status == "open" && shows("设置") }
        assertEquals("小李", Kefu.agentName)
        assertEquals("agent", app.getSharedPreferences("kefu", 0).getString("role", ""))
    }
}
