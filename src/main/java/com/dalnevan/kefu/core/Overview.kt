package com.dalnevan.kefu.core

// 工作台总览数字
data class Overview(
    val sessions: Int = 0,
    val open: Int = 0,
    val messages: Int = 0,
    val unread: Int = 0,
    val members: Int = 0,
)
