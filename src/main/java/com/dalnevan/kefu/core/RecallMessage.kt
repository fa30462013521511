/*
 * Asks the server to recall a message, then either removes it locally or reports the error, on the
 * main thread.
 */
package com.dalnevan.kefu.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recallMessage(id: Long) {
    runCatching { Api.recall(Kefu.atoken, id) }
        .onSuccess { withContext(Dispatchers.Main) { removeRecalledMessage(id) } }
        .onFailure { e -> withContext(Dispatchers.Main) { showRecallFailure(e) } }
}
