/*
 * Stores fetched sessions and the online count; if the chat is open, its current session is marked
 * read.
 */
package com.dalnevan.kefu.core

internal fun applySessions(list: List<Session>, onlineIds: Set<Int>) {
    Kefu.sessions = list
    Kefu.online = onlineIds.size
    if (Kefu.chatVisible) Kefu.currentSessionId?.let { Kefu.updateSession(it) { s -> s.copy(unread = 0) } }
}
