/*
 * Click action that, on each tap, launches a coroutine in its scope calling Kefu.quickMove with
 * the reply's id and "up".
 */
package com.dalnevan.kefu.ui

import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.core.QuickReply
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class QuickMoveAction(private val scope: CoroutineScope, private val reply: QuickReply) : () -> Unit {
    override fun invoke() {
        scope.launch { Kefu.quickMove(reply.id, "up") }
    }
}
