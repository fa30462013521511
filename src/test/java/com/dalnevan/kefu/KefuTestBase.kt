/*
 * Shared set-up for the app's tests: one stand-in backend for the whole run (kefu.backend points
 * the app at it), and each test starts the app as a new process would: KefuApp.onCreate, then
 * MainActivity, under Robolectric.
 */
package com.dalnevan.kefu

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import com.dalnevan.kefu.core.Api
import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.stubs.StandInBackend
import kotlinx.coroutines.CoroutineDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val ADMIN = "13800000001"
const val AGENT = "13800000002"

@RunWith(RobolectricTestRunner::class)
abstract class KefuTestBase {
    /**
     * Robolectric empties the main looper between tests. Compose's process-wide AndroidUiDispatcher.Main may have
     * had its wake-up there; then it stays marked as scheduled and never runs again (snapshot changes from
     * background threads are never applied, and Compose never gets idle). The compose rule waits for idle before
     * the test's own set-up, so this outer rule clears the marks and wakes the dispatcher first.
     */
    @get:Rule(order = 0) val wakeCompose = object : ExternalResource() {
        override fun before() {
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as CoroutineDispatcher
            for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
                ui.javaClass.getDeclaredField(f).apply { isAccessible = true }.setBoolean(ui, false)
            ui.dispatch(EmptyCoroutineContext, Runnable {})
        }
    }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null
    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    companion object {
        val backend: StandInBackend by lazy {
            StandInBackend().also { System.setProperty("kefu.backend", it.start(System.getProperty("kefu.port")?.toIntOrNull() ?: 0)) }
        }
        private var customers = 0
    }

    @Before fun setUp() {
        backend
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Kefu is a process-wide object: clear what an earlier test's "process" left in it.
        for ((name, value) in listOf("logs" to emptyList<Any>(), "quickReplies" to emptyList<Any>(), "sessions" to emptyList<Any>(), "notice" to ""))
            @Suppress("UNCHECKED_CAST") (Kefu::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(null) as MutableState<Any>).value = value
    }

    @After fun tearDown() {
        if (Kefu.atoken.isNotBlank()) Kefu.logout()
        scenario?.close()
    }

    /** Saves an agent's login as an earlier run of the app leaves it. */
    fun savedLogin(phone: String = ADMIN) {
        Api.sendCode(phone)
        val r = Api.login(phone, backend.codes.getValue(phone))
        app.getSharedPreferences("kefu", 0).edit().putString("atoken", r.getString("token")).putString("agent", r.getString("agent_name"))
            .putString("phone", phone).putString("role", r.getString("role")).commit()
    }

    /** A new process: KefuApp.onCreate. */
    fun restartProcess() {
        Kefu::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
        app.onCreate()
    }

    /** Starts the app as a new process, then MainActivity (with the given intent). */
    fun start(intent: Intent? = null) {
        scenario?.close()
        restartProcess()
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        compose.waitForIdle()
    }

    /** Logged in with a saved token and connected, on the sessions list. */
    fun startLoggedIn(phone: String = ADMIN) {
        savedLogin(phone); start()
        until("ready") { Kefu.status == "open" && Kefu.sessions.isNotEmpty() }
    }

    /** A new customer writes; answers the session id once the app has it. */
    fun customerWrites(text: String): Int {
        val n = ++customers
        val sid = backend.memberSays("1370000%04d".format(n), text, "客户$n")
        until("msg for $sid") { Kefu.sessions.any { it.id == sid && it.lastMsg == Kefu.readable(text) } && shows("客户$n") }
        return sid
    }

    fun phoneOf(sid: Int) = backend.members.first { it.id == backend.sessions.first { s -> s.id == sid }.memberId }.phone
    fun titleOf(sid: Int) = Kefu.sessions.first { it.id == sid }.title

    /** Waits in real time (Robolectric's clock stands still), running the main looper meanwhile. */
    fun until(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        repeat((timeoutMs / 20).toInt()) {
            compose.waitForIdle(); shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun settle(ms: Long = 600) = repeat((ms / 20).toInt()) { compose.waitForIdle(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    fun shows(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    fun tap(text: String, substring: Boolean = false) {
        val node = compose.onNodeWithText(text, substring)
        runCatching { node.performScrollTo() }
        node.performClick(); compose.waitForIdle()
    }
    fun back() { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
}
