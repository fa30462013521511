/*
 * Drops every message with this id from the list, then toasts.
 */
package com.dalnevan.kefu.core

internal fun removeRecalledMessage(id: Long) {
    Kefu.messages = Kefu.messages.filterNot { it.id == id }
    Kefu.toast("已撤回")
}
