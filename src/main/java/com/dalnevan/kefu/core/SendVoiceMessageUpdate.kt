/*
 * Records an uploaded voice clip as a local agent message, refreshes the session preview, then
 * queues the network send.
 */
package com.dalnevan.kefu.core

internal class SendVoiceMessageUpdate(
    private val url: String,
    private val seconds: Int,
    private val sid: Int
) {

    operator fun invoke() {
        // SendPayloadCoroutine later cuts this back down to the URL alone.
        val content = "<!--voice-->$url|$seconds"
        Kefu.messages += Msg(
            0,
            sid,
            "agent",
            Kefu.agentName,
            content,
            Kefu.nowStr(),
            "voice",
            url,
            seconds
        )
        Kefu.updateSession(sid) {
            it.copy(lastMsg = "🎤 语音", lastMsgAt = Kefu.nowStr())
        }
        // This runs only after the message and preview are updated locally.
        Kefu.sendPayload(sid, content, "voice", seconds)
    }
}
