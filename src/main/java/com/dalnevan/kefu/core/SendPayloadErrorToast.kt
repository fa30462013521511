/*
 * Shows a toast with the failed payload send's exception message appended.
 */
package com.dalnevan.kefu.core

internal class SendPayloadErrorToast(
    private val e: Throwable
) {

    operator fun invoke() {
        Kefu.toast("发送失败: ${e.message}")
    }
}
