package com.vellerio.wordbuddy.ui.lookup

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Convenience accessor to the active Stellar palette, read from [LocalStellar].
 */
object Stellar {

    // Surfaces
    val background: Color @Composable get() = LocalStellar.current.background
    /**
     * Like every member here, this is a getter, not a stored value: each read looks up
     * LocalStellar.current, so it follows the nearest provided palette and can only be read inside
     * a composable.
     */
    val surface: Color @Composable get() = LocalStellar.current.surface
    val surfaceHigh: Color @Composable get() = LocalStellar.current.surfaceHigh
    val surfaceContainer: Color @Composable get() = LocalStellar.current.surfaceContainer

    // Text
    val onSurface: Color @Composable get() = LocalStellar.current.onSurface
    val onSurfaceVariant: Color @Composable get() = LocalStellar.current.onSurfaceVariant
    val outline: Color @Composable get() = LocalStellar.current.outline

    // Functional accents
    val cyan: Color @Composable get() = LocalStellar.current.cyan
    /**
     * cyanBright and cyanSoft come straight from the palette and are not derived from cyan, so
     * changing cyan leaves them unchanged.
     */
    val cyanBright: Color @Composable get() = LocalStellar.current.cyanBright
    val cyanSoft: Color @Composable get() = LocalStellar.current.cyanSoft

    // The headword color
    val headword: Color @Composable get() = LocalStellar.current.headword

    // Category accents
    val pink: Color @Composable get() = LocalStellar.current.pink
    val gold: Color @Composable get() = LocalStellar.current.gold

    // Glass
    val glass: Color @Composable get() = LocalStellar.current.glass
    val glassBorder: Color @Composable get() = LocalStellar.current.glassBorder
    val neonBorder: Color @Composable get() = LocalStellar.current.neonBorder
    val tabInactive: Color @Composable get() = LocalStellar.current.tabInactive

    /** Foreground for filled controls. */
    val onPrimary: Color @Composable get() = LocalStellar.current.onPrimary

    /** True when the light scheme is active. */
    val isLight: Boolean @Composable get() = LocalStellar.current.isLight
}
