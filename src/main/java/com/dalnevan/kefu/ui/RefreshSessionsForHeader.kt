/*
 * Callers see normal completion even when the session reload throws.
 */
package com.dalnevan.kefu.ui

import com.dalnevan.kefu.core.Kefu

/** 头部刷新：重新拉取会话列表，失败时忽略异常。 */
suspend fun refreshSessionsForHeader() {
    runCatching { Kefu.refreshSessions() }
}
