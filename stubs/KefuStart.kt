// The README's start command: runs the stand-in backend and the app (KefuApp + MainActivity under
// Robolectric, the Android host here) and prints what the screen shows. Not a test.
package com.dalnevan.kefu.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performTextInput
import com.dalnevan.kefu.KefuTestBase
import com.dalnevan.kefu.core.Kefu
import org.junit.Test

class KefuStart : KefuTestBase() {
    private var last = ""

    private fun lines(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
            n.children.flatMap { lines(it) }).filter { it.isNotBlank() && it != "[]" }

    private fun printScreen(title: String) {
        val text = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { lines(it) }.joinToString("\n  ")
        if (text != last) println("== screen: $title ==\n  $text")
        last = text
    }

    @Test fun run() {
        println("[stand-in] backend at ${System.getProperty("kefu.backend")}")
        start()
        printScreen("start")
        val phone = System.getProperty("kefu.phone").orEmpty()
        if (phone.isNotBlank()) {
            compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
            tap("获取验证码")
            until("code") { backend.codes[phone] != null }
            printScreen("code requested")
            compose.onAllNodes(hasSetTextAction())[1].performTextInput(backend.codes.getValue(phone))
            tap("登录工作台")
            until("login") { Kefu.status == "open" || shows("验证码错误或已过期") }
            printScreen("logged in")
        }
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("kefu.wait")?.toLongOrNull() ?: 0)
        while (System.currentTimeMillis() < end) { settle(1000); printScreen("updated") }
    }
}
