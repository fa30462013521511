package com.dalnevan.kefu.core

/** 业务异常（携带 HTTP 状态码与服务端返回的错误信息） */
class KefuException(val code: Int, override val message: String) : Exception(message)
