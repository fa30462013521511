/*
 * Draws one row of a lazy quick-reply list, with the reply text, up and down arrows and a delete
 * action. Tapping the text passes the reply and the shared editing state to startQuickEdit. The
 * down and delete actions launch suspend Kefu calls in the given scope instead of running them
 * inside the click handler.
 */
package com.dalnevan.kefu.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.core.QuickReply
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.QuickItemContent(
    items: List<QuickReply>,
    scope: CoroutineScope,
    editingState: MutableState<QuickReply?>,
    index: Int,
) {
    // The index must be inside items, because the row reads its reply by position and an index out
    // of range throws.
    val reply = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weight of 1 gives the text all the width the fixed-size actions leave, and maxLines of
        // 1 keeps every row one line tall.
        Text(
            text = reply.content,
            color = textMain,
            fontSize = 12.5.sp,
            maxLines = 1,
            modifier = Modifier
                .weight(1f)
                .clickable { SetEditingAction(reply, editingState)() },
        )
        Text(
            text = "↑",
            color = greenDark,
            fontSize = 15.sp,
            modifier = Modifier
                .clickable { QuickMoveAction(scope, reply)() }
                .padding(horizontal = 6.dp),
        )
        // Asks Kefu to move this reply "down" by id. The row never reorders items itself, so the
        // new order shows only once a new items list is passed in.
        Text(
            text = "↓",
            color = greenDark,
            fontSize = 15.sp,
            modifier = Modifier
                .clickable { scope.launch { Kefu.quickMove(reply.id, "down") } }
                .padding(horizontal = 6.dp),
        )
        // Deletes by id, not by index, so the call still targets this reply if list positions
        // shift before the coroutine runs.
        Text(
            text = "删除",
            color = red,
            fontSize = 11.5.sp,
            modifier = Modifier
                .clickable { scope.launch { Kefu.quickDelete(reply.id) } }
                .padding(horizontal = 4.dp),
        )
    }
}
