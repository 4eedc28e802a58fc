package com.vellerio.wordbuddy.ui.academy.legends

/**
 * Internal, so the campus files that lay out and draw with it can see it.
 */
internal data class ChoiceBounds(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
