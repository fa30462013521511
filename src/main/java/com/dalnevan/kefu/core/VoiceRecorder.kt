/*
 * Records microphone audio into a timestamped m4a file in the app cache and returns its bytes.
 * start builds and starts a MediaRecorder, storing it with the file and start time in fields. stop
 * or cancel first takes the recorder out of its field, so a second call, or one without a
 * successful start, returns at once.
 */
package com.dalnevan.kefu.core

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * 语音录制器
 *
 * 录到 AAC 音频文件(m4a container),返回 ByteArray
 *
 * 使用:
 *   val rec = VoiceRecorder(context)
 *   if (rec.start()) {
 *       // ... 用户按住,采音
 *       val triple = rec.stop() // (bytes, format, sec)
 *   }
 */
class VoiceRecorder(private val ctx: Context) {

    /**
     * Non-null only while a recording runs.
     */
    private var rec: MediaRecorder? = null
    private var file: File? = null
    private var startTime: Long = 0L

    /** 返回 true 表示开始录制成功;false 表示权限/设备不可用 */
    fun start(): Boolean {
        val tmp = File(ctx.cacheDir, "kefu_voice_${System.currentTimeMillis()}.m4a")
        // API 31 and up use the Context constructor; older levels use the deprecated no-argument
        // one.
        val mr = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            // MediaRecorder needs source, then format, then encoder, before prepare and start.
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioChannels(1)
            mr.setAudioSamplingRate(16000)
            mr.setAudioEncodingBitRate(24_000)     // AAC @ 24kbps
            mr.setOutputFile(tmp.absolutePath)
            mr.prepare()
            mr.start()
            // Fields are set only after start succeeds.
            rec = mr
            file = tmp
            startTime = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            runCatching { mr.release() }
            false
        }
    }

    /** 停止录制,返回 (audioBytes, format, durationSec);失败返回 null */
    fun stop(): Triple<ByteArray, String, Int>? {
        val mr = rec ?: return null
        rec = null
        return try {
            mr.stop(); mr.release()
            // Rounds down to whole seconds, at least 1: 2900 ms gives 2, 400 ms gives 1.
            val dur = ((System.currentTimeMillis() - startTime) / 1000).toInt().coerceAtLeast(1)
            val f = file ?: return null
            val bytes = f.readBytes()
            f.delete()
            Triple(bytes, "m4a", dur)
        } catch (e: Exception) {
            runCatching { mr.release() }
            runCatching { file?.delete() }
            null
        }
    }

    /** 取消录制,丢弃文件 */
    fun cancel() {
        val mr = rec ?: return
        rec = null
        // Each step is wrapped on its own, so a throwing stop still lets release and delete run.
        runCatching { mr.stop() }
        runCatching { mr.release() }
        runCatching { file?.delete() }
    }
}
