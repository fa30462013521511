/*
 * Returns normally whether or not Kefu.refreshSessions succeeds.
 */
package com.dalnevan.kefu.ui

import com.dalnevan.kefu.core.Kefu

/** 会话页刷新：重新拉取会话列表，失败时忽略异常。 */
suspend fun refreshSessionsForScreen() {
    runCatching { Kefu.refreshSessions() }
}
