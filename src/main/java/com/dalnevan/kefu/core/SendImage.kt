/*
 * Appends a sent image to the local list, updates the session preview and time, then sends the
 * payload.
 */
package com.dalnevan.kefu.core

internal fun sendImageUpdate(url: String, sid: Int) {
    val content = "<!--img-->$url"; val time = Kefu.nowStr()
    Kefu.messages = Kefu.messages + Msg(0, sid, "agent", Kefu.agentName, content, time, "img", url)
    Kefu.updateSession(sid) { it.copy(lastMsg = "📷 图片", lastMsgAt = Kefu.nowStr()) }
    Kefu.sendPayload(sid, content, "img", 0)
}
