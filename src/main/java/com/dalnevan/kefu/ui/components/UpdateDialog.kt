/*
 * Shows a newer app version with its notes; the update action opens the download address in the
 * browser, and closing the dialog calls onDismiss.
 */
package com.dalnevan.kefu.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.core.Updater
import com.dalnevan.kefu.ui.greenDark
import com.dalnevan.kefu.ui.muted

/**
 * Builds a Material3 AlertDialog from an Updater.Info. The title adds a marker when force is set,
 * and the body falls back to the installed version name when the notes are blank. The confirm
 * button opens info.url, while both the dismiss button and a tap outside call onDismiss.
 */
@Composable
fun UpdateDialog(info: Updater.Info, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("发现新版本 v${info.name}" + if (info.force) "（需更新）" else "") },
        text = { Text(info.notes.ifBlank { "当前版本 v${Updater.currentName}" }) },
        confirmButton = {
            TextButton(onClick = {
                runCatching {
                    // NEW_TASK is added because the start comes from a plain Context. A failure,
                    // for example no app able to open the url, is caught and shown as a toast.
                    // Confirming does not call onDismiss.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { Kefu.toast("无法打开下载地址") }
            }) { Text("立即更新", color = greenDark) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("以后再说", color = muted) } },
    )
}
