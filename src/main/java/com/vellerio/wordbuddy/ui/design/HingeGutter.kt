package com.vellerio.wordbuddy.ui.design

/**
 * 铰链间隙的起点与宽度。
 */
data class HingeGutter(
    /** 起始位置，dp */
    val startDp: Float,
    /** 宽度，dp */
    val widthDp: Float,
)
