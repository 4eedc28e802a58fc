package com.vellerio.wordbuddy.ui.list

import androidx.compose.ui.graphics.Color

/** 目录标签配色：[background] 底色 · [foreground] 文字色 · [dashedBorder] 非 null 时绘制虚线描边。 */
internal data class CatalogChipStyle(
    val background: Color,
    val foreground: Color,
    val dashedBorder: Color? = null
)
