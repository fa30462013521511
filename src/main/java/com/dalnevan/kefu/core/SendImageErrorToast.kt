/*
 * Shows a toast with the failed image send's exception message appended.
 */
package com.dalnevan.kefu.core

internal class SendImageErrorToast(
    private val e: Throwable
) {

    operator fun invoke() {
        Kefu.toast("图片发送失败: ${e.message}")
    }
}
