/*
 * Encodes and uploads an image off the main thread, then hands the returned URL to sendImageUpdate
 * on the main thread; encoding, upload or update failures become a toast.
 */
package com.dalnevan.kefu.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendImageCoroutine(
    private val bytes: ByteArray,
    private val sid: Int
) {

    suspend operator fun invoke() {
        try {
            // The returned format goes to the upload as its file type.
            val (b64, fmt) = Media.imageBase64(bytes)
            val url = Api.upload("img", fmt, b64)
            withContext(Dispatchers.Main) {
                sendImageUpdate(
                    url,
                    sid
                )
            }
        } catch (e: Throwable) {
            withContext(Dispatchers.Main) {
                SendImageErrorToast(e)()
            }
        }
    }
}
