package com.dalnevan.kefu.core

// 一条操作日志。
data class LogItem(
    val id: Long = 0,
    val event: String = "",
    val createdAt: String = "",
    val memberId: Int = 0,
    val detail: String = "",
    val ip: String = "",
)
