/*
 * Immutable value holding a sprite's position, size and a separate face width.
 */
package com.vellerio.wordbuddy.ui.academy.legends

data class CampusSprite(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val faceWidth: Float,
)
