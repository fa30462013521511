/*
 * Base64-encodes recorded voice bytes and uploads them with their extension and duration. It then
 * runs SendVoiceMessageUpdate on the main thread with the returned URL. Any failure in encoding,
 * uploading or the update is reported as a toast.
 */
package com.dalnevan.kefu.core

import android.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendVoiceCoroutine(
    private val bytes: ByteArray,
    private val ext: String,
    private val seconds: Int,
    private val sid: Int
) {

    suspend operator fun invoke() {
        try {
            // NO_WRAP keeps the Base64 text on one line, with no inserted newlines.
            val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            val url = Api.upload("voice", ext, b64, seconds)
            // Keeps the writes to Kefu.messages and the session list on the main thread.
            withContext(Dispatchers.Main) {
                SendVoiceMessageUpdate(
                    url,
                    seconds,
                    sid
                )()
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) { SendVoiceErrorToast(e)() }
        }
    }
}
