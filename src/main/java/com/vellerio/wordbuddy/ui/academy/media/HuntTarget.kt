/*
 * Pairs a marker rectangle with the rectangles that count as hits.
 */
package com.vellerio.wordbuddy.ui.academy.media

import androidx.compose.ui.geometry.Rect

internal data class HuntTarget(val marker: Rect, val hitAreas: List<Rect>)
