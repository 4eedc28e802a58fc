/*
 * Describes one row action revealed by swiping: its width, colour, click handler and content.
 */
package com.vellerio.wordbuddy.ui.list

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal data class SwipeAction(
    val width: Dp,
    val color: Color,
    val onClick: () -> Unit,
    val content: @Composable () -> Unit,
)
