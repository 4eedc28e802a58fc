package com.vellerio.wordbuddy.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

/** Reads a picked picture and stores it small: JPEG, its longer side at most maxSize pixels. */
object ImageCodec {
    fun fromUri(context: Context, uri: Uri, maxSize: Int = 1024): ByteArray {
        val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("无法读取图片")
        val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: throw IOException("不支持的图片格式")
        val scale = maxSize.toFloat() / maxOf(bitmap.width, bitmap.height)
        val sized = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        } else bitmap
        return ByteArrayOutputStream().also { sized.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }
}
