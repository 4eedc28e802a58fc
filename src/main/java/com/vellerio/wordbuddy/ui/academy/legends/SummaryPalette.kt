/*
 * Pairs each stage with an image name, a lettering colour and a detail colour; forStage picks the
 * entry from a stage string.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.ui.graphics.Color

internal enum class SummaryPalette(val image: String, val lettering: Color, val detail: Color) {
    Elementary("summary_0", Color.Red, Color(0xFF5A041F)),
    Junior("summary_1", Color(0xFF236346), Color(0xFF143626)),
    Senior("summary_2", Color(0xFF143767), Color(0xFF101F3D)),
    University("summary_3", Color(0xFF5B3269), Color(0xFF321840));

    companion object {
        /**
         * Three stage strings match exactly; any other string falls back to Elementary.
         */
        fun forStage(stage: String): SummaryPalette = when (stage) {
            "初中" -> Junior
            "高中" -> Senior
            "大学" -> University
            else -> Elementary
        }
    }
}
