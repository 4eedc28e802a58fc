/*
 * Decodes an image byte array into a bitmap and draws it as a Compose Image with rounded corners
 * over a gray background, drawing nothing when there is no image to show.
 */
package com.vellerio.wordbuddy.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.theme.HwColors

/**
 * 记忆图片展示：把图片 bytes 解码后画出来。
 * - null / 空：不渲染任何 UI
 * - decodeByteArray 失败：同样不渲染
 * 使用 remember 避免每次重组都解码大图。
 */
@Composable
fun MnemonicImage(
    bytes: ByteArray?,
    modifier: Modifier = Modifier,
    contentDescription: String = "记忆图",
    scale: ContentScale = ContentScale.Fit,
) {
    if (bytes == null || bytes.isEmpty()) return
    // The remember key is the array reference, so a new array with the same bytes is decoded
    // again, while changing the same array in place does not cause a new decode.
    val bitmap = remember(bytes) {
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } ?: return
    // The clip comes before background, so the gray fill gets the same 12-unit rounded corners as
    // the bitmap and shows where Fit scaling leaves space.
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = contentDescription,
        modifier = modifier
            .clip(RoundedCornerShape(12.sdp()))
            .background(HwColors.surfaceGray),
        contentScale = scale,
    )
}
