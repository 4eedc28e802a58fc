package com.vellerio.wordbuddy.ui.lens

import android.graphics.RectF

/**
 * 识词覆盖层中的一个文本块。
 *
 * [box] 为该文本块的包围盒；[translated] 为其译文，可为 null。
 */
internal data class LensOverlayBlock(
    val id: String,
    val box: RectF,
    val source: String,
    val translated: String? = null,
)
