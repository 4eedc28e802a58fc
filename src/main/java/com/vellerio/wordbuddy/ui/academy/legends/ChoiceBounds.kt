package com.vellerio.wordbuddy.ui.academy.legends

/**
 * Top-level private, so only code in this file can see it.
 */
private data class ChoiceBounds(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
