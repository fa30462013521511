/*
 * Waits, bumps the attempt counter, clears reconnectJob, then reconnects on the main thread.
 */
package com.dalnevan.kefu.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun scheduleReconnect() {
    // Back off 3s plus 2s per previous attempt, capped at 15s
    val wait = minOf(3000L + Kefu.attempt * 2000L, 15000L)
    delay(wait); Kefu.attempt++; Kefu.reconnectJob = null
    withContext(Dispatchers.Main) { connectOnMain() }
}
