/*
 * Passes the reply's id and new text to Kefu.quickUpdate and suspends until it returns.
 */
package com.dalnevan.kefu.ui

import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.core.QuickReply

internal suspend fun updateQuickReply(reply: QuickReply, text: String) {
    Kefu.quickUpdate(reply.id, text)
}
