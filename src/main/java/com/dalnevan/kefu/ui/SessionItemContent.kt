/*
 * Supplies the per-index item content for a lazy session list; index reads items directly, so it
 * must lie within items.
 */
package com.dalnevan.kefu.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dalnevan.kefu.core.Session

/**
 * 会话列表的一行：取第 index 条会话显示为 [SessionRow]，点击时以会话 id 回调 [onOpen]。
 */
internal class SessionItemContent(
    private val items: List<Session>,
    private val onOpen: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // The click lambda captures this row's session, so the id reported is the one shown.
        SessionRow(s) { onOpen(s.id) }
    }
}
