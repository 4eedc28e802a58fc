/*
 * Holds three Compose colors, ink, accent and tint, as one value.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.ui.graphics.Color

internal data class AdmissionPalette(
    val ink: Color,
    val accent: Color,
    val tint: Color,
)
