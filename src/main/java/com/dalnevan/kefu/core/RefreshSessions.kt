/*
 * Fetches sessions with the stored token, parses online ids and items, then applies them on the
 * main thread; failures are ignored.
 */
package com.dalnevan.kefu.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun refreshSessions() {
    if (Kefu.atoken.isBlank()) return
    runCatching { Api.sessions(Kefu.atoken) }.onSuccess { json ->
        val onlineArr = json.optJSONArray("online_members") ?: JSONArray()
        val onlineIds = (0 until onlineArr.length()).map { onlineArr.optInt(it) }.toSet()
        val list = Kefu.parseSessions(json.optJSONArray("sessions"), onlineIds)
        withContext(Dispatchers.Main) { applySessions(list, onlineIds) }
    }
}
