/*
 * Drives the agent connection through its cycle: a heartbeat ping reaches the backend, a silent
 * socket drop is noticed, the app reconnects by itself after a delay, and the settings reconnect
 * action opens a new socket.
 */
package com.dalnevan.kefu

import com.dalnevan.kefu.core.Kefu
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionTest : KefuTestBase() {
    @Test fun readyOpensHeartbeatsReconnectsAfterDropAndByHand() {
        startLoggedIn()
        val pings = backend.pings
        until("heartbeat", 25_000) { backend.pings > pings }
        backend.dropSockets()
        until("drop seen") { Kefu.status == "closed" }
        settle(1500)
        assertTrue("backs off before reconnecting", Kefu.status == "closed")
        until("reconnected") { Kefu.status == "open" && backend.sockets.isNotEmpty() }
        val before = backend.sockets.toList()
        tap("设置")
        tap("立即重连")
        until("reconnected by hand") { Kefu.status == "open" && backend.sockets.any { it !in before } }
    }
}
