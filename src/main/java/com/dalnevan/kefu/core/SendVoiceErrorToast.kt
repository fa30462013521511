/*
 * Shows a toast with the failed voice send's exception message appended.
 */
package com.dalnevan.kefu.core

internal class SendVoiceErrorToast(
    private val e: Throwable
) {

    operator fun invoke() {
        Kefu.toast("语音发送失败: ${e.message}")
    }
}
