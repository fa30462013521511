/*
 * One chat message, with derived sender flags and a display time.
 */
package com.dalnevan.kefu.core

// 一条消息
data class Msg(
    val id: Long = 0,
    val sessionId: Int = 0,
    val sender: String = "user", // user=用户 agent=我们的客服 system=给用户的系统提示
    val agentName: String = "",
    val content: String = "",
    val createdAt: String = "",
    val kind: String = "",
    val url: String = "",
    val seconds: Int = 0,     // 语音时长(秒)
) {
    val mine get() = sender == "agent"
    val system get() = sender == "system"
    /**
     * Keeps characters 11 to 15, the HH:mm part of a yyyy-MM-dd HH:mm stamp; shorter stamps give
     * an empty string.
     */
    val time get() = if (createdAt.length >= 16) createdAt.substring(11, 16) else ""
}
