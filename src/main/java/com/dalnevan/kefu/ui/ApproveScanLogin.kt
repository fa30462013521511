/*
 * Every outcome ends in toastMsg (the reply's msg, the default, or the exception message), and
 * nothing is rethrown.
 */
package com.dalnevan.kefu.ui

import com.dalnevan.kefu.core.Api
import com.dalnevan.kefu.core.Kefu

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 扫码批准登录：用当前账号的 atoken 提交扫到的 secret，并以 toast 提示结果 */
internal suspend fun processScanResult(secret: String, currentMessage: String, toastMsg: (String) -> Unit) {
    try {
        // The request runs on the IO dispatcher; the toast is written after resuming on the
        // caller's context.
        val r = withContext(Dispatchers.IO) { Api.qrApprove(secret, Kefu.atoken) }
        // A missing or blank msg field falls back to the default success text.
        toastMsg(r.optString("msg").ifBlank { "已批准，电脑上会自动进入" })
    } catch (e: Exception) { toastMsg(e.message ?: "授权失败") }
}
