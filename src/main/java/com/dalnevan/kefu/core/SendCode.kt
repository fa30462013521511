/*
 * Returns the server's msg for the code request, or a default when it is blank.
 */
package com.dalnevan.kefu.core

suspend fun sendCodeMessage(phone: String): String =
    Api.sendCode(phone).optString("msg").ifBlank { "验证码已发送" }
