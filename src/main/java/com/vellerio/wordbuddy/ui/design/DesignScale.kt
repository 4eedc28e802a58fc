package com.vellerio.wordbuddy.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The screen width, in dp, that the design's sizes were drawn for. */
const val DESIGN_WIDTH_DP = 360f

/** How many dp one design unit is in the current pane. */
val LocalDesignScale = compositionLocalOf { 1f }

/** Scales design units in [content] to the current pane's [FoldableLayoutInfo.designReferenceWidthDp]. */
@Composable
fun DesignScaleProvider(content: @Composable () -> Unit) {
    val scale = LocalFoldableLayout.current.designReferenceWidthDp / DESIGN_WIDTH_DP
    CompositionLocalProvider(LocalDesignScale provides scale, content = content)
}

/** [value] design units as Dp. */
@Composable
fun sdp(value: Int): Dp = (value * LocalDesignScale.current).dp

/** [value] design units as a font size. */
@Composable
fun ssp(value: Int): TextUnit = (value * LocalDesignScale.current).sp

val Int.sdp: Dp
    @Composable get() = sdp(this)

val Int.ssp: TextUnit
    @Composable get() = ssp(this)

@Composable
@JvmName("sdpOf")
fun Int.sdp(): Dp = sdp(this)

@Composable
@JvmName("sspOf")
fun Int.ssp(): TextUnit = ssp(this)
