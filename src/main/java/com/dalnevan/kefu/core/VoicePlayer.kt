/*
 * Plays one voice clip at a time; playingUrl is Compose state the UI can observe to mark the
 * active clip.
 */
package com.dalnevan.kefu.core

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 全局单例语音播放：同一时刻只播一条
object VoicePlayer {
    var playingUrl by mutableStateOf("")
        private set
    private var mp: MediaPlayer? = null

    fun toggle(url: String) {
        if (url.isBlank()) return
        // Tapping the clip already playing stops it; any other URL first stops the current one.
        if (playingUrl == url) {
            stop()
            return
        }
        stop()
        val p = MediaPlayer()
        try {
            p.setDataSource(url)
            // playingUrl is set only once preparation finishes, so it stays blank while loading.
            p.setOnPreparedListener { it.start(); playingUrl = url }
            p.setOnCompletionListener { stop() }
            p.setOnErrorListener { _, _, _ -> stop(); true }
            p.prepareAsync()
            mp = p
        } catch (e: Exception) {
            runCatching { p.release() }
        }
    }

    fun stop() {
        runCatching { mp?.stop() }
        runCatching { mp?.release() }
        mp = null
        playingUrl = ""
    }
}
