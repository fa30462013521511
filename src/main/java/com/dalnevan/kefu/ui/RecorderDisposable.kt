/*
 * Compose dispose hook that closes the chat, cancels the recorder and stops voice playback, in
 * that order, when the effect leaves composition.
 */
package com.dalnevan.kefu.ui

import androidx.compose.runtime.DisposableEffectResult
import com.dalnevan.kefu.core.Kefu
import com.dalnevan.kefu.core.VoicePlayer
import com.dalnevan.kefu.core.VoiceRecorder

internal class RecorderDisposable(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        Kefu.closeChat()
        recorder.cancel()
        VoicePlayer.stop()
    }
}
