package com.dalnevan.kefu.core

// 常用回复
data class QuickReply(
    val id: Int = 0,
    val content: String = "",
)
