/*
 * Turns a per-reply content-type function into a lookup by index over the list captured at
 * construction, so positions map to replies.
 */
package com.dalnevan.kefu.ui

import com.dalnevan.kefu.core.QuickReply

internal class QuickItemContentType(
    private val itemContentType: (QuickReply) -> Any?,
    private val items: List<QuickReply>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = itemContentType(items[index])
}
