/*
 * Shrinks image bytes before sending. It does a bounds-only decode, then a power-of-two subsampled
 * decode, then an exact scale to a 1280 px long side, then JPEG re-encoding returned as base64.
 * The output is always JPEG, whatever the input format was.
 */
package com.dalnevan.kefu.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

// 图片压缩。
object Media {
    // 发送前压一道：长边封顶 1280、JPEG 质量 82，返回 base64 与扩展名。
    fun imageBase64(bytes: ByteArray): Pair<String, String> {
        // 先只读尺寸，按 2 的幂降采样到长边不超过 2560 再解码。
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val maxSide = maxOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // Example: a 6000 px long side moves sample 1→2→4 and stops at 4, which decodes to 1500
        // px. If the bounds decode fails, outWidth is -1, sample stays 1 and the next decode
        // returns null and throws.
        while (maxSide / sample > 2560) sample *= 2

        val opt = BitmapFactory.Options().apply { inSampleSize = sample }
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt) ?: throw IllegalStateException("图片读取失败")
        // Continuing the example, 1500 px gives a scale of 1280/1500 ≈ 0.853. Images already at or
        // under 1280 px keep a scale of 1 and are not copied.
        val scale = minOf(1f, 1280f / maxOf(src.width, src.height))
        val bmp = if (scale < 1f)
            // coerceAtLeast(1) stops a very thin image from scaling one side down to 0.
            Bitmap.createScaledBitmap(src, (src.width * scale).toInt().coerceAtLeast(1), (src.height * scale).toInt().coerceAtLeast(1), true)
        else src
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
        if (bmp !== src) bmp.recycle()
        src.recycle()
        // NO_WRAP keeps the base64 text on a single line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) to "jpg"
    }
}
