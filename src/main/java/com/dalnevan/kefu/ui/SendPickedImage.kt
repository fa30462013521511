/*
 * Reads a picked image off the main thread, then sends its bytes or shows a toast.
 */
package com.dalnevan.kefu.ui

import android.content.Context
import android.net.Uri
import com.dalnevan.kefu.core.Kefu
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendPickedImage(context: Context, uri: Uri) {
    val bytes = withContext(Dispatchers.IO) {
        // A thrown error and a null stream both yield null.
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
    }
    if (bytes == null) Kefu.toast("读取图片失败") else Kefu.sendImage(bytes)
}
