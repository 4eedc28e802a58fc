package com.vellerio.wordbuddy.ui.academy.legends

/**
 * Internal, so the campus files that lay out and draw with it can see it.
 */
internal data class Firework(
    val at: Float,
    val x: Float,
    val y: Float,
    val radius: Float,
)
