/*
 * Click action that stores its reply in shared state as the one being edited.
 */
package com.dalnevan.kefu.ui

import androidx.compose.runtime.MutableState
import com.dalnevan.kefu.core.QuickReply

internal class SetEditingAction(private val reply: QuickReply, private val editing: MutableState<QuickReply?>) : () -> Unit {
    override fun invoke() { editing.value = reply }
}
