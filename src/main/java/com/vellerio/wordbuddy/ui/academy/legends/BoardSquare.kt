package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.ui.geometry.Offset
import com.vellerio.wordbuddy.data.academy.AcademyCampusTile

/** One drawn square: its catalog tile, its centre, and how wide the picture is. */
internal data class BoardSquare(val tile: AcademyCampusTile, val position: Offset, val width: Float)
