package com.vellerio.wordbuddy.ui.academy.legends

/**
 * Top-level private, so only code in this file can see it.
 */
private data class Firework(
    val at: Float,
    val x: Float,
    val y: Float,
    val radius: Float,
)
