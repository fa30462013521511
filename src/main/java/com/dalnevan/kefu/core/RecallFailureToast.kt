/*
 * Shows a toast with the error's message appended; a null message prints as "null".
 */
package com.dalnevan.kefu.core

internal fun showRecallFailure(e: Throwable) {
    Kefu.toast("撤回失败: " + e.message)
}
