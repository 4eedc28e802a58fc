package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.ui.graphics.Color

/** One block of the skyline. */
internal data class CityBuilding(
    val width: Float,
    val height: Float,
    val spacing: Float,
    val tint: Color
)
