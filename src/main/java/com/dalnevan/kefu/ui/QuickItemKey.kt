/*
 * Turns a per-reply key function into a key lookup by index over the given list.
 */
package com.dalnevan.kefu.ui

import com.dalnevan.kefu.core.QuickReply

internal class QuickItemKey(
    private val itemKey: (QuickReply) -> Any,
    private val items: List<QuickReply>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = itemKey(items[index])
}
