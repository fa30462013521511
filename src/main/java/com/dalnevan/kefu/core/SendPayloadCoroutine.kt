/*
 * Sends an already-built chat payload to the server and only switches to the main thread to report
 * a failure.
 */
package com.dalnevan.kefu.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendPayloadCoroutine(
    private val kind: String?,
    private val content: String,
    private val sid: Int,
    private val seconds: Int
) {

    suspend operator fun invoke() {
        try {
            // Voice content "<!--voice-->u|12" becomes "u"; without "-->" the whole text is kept
            // up to its first '|'.
            val url = content.substringAfter("-->").substringBefore('|')
            // A non-null kind sends the extracted URL as media, while a null kind sends the raw
            // content as a reply.
            if (kind != null) Api.media(Kefu.atoken, sid, kind, url, seconds, Kefu.agentName)
            else Api.reply(Kefu.atoken, sid, content, Kefu.agentName)
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) { SendPayloadErrorToast(e)() }
        }
    }
}
