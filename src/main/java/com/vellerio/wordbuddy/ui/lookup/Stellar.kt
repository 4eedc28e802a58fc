package com.vellerio.wordbuddy.ui.lookup

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Convenience accessor to the active Stellar palette, read from [LocalStellar].
 */
object Stellar {

    // Surfaces
    val Background: Color @Composable get() = LocalStellar.current.background
    /**
     * Like every member here, this is a getter, not a stored value: each read looks up
     * LocalStellar.current, so it follows the nearest provided palette and can only be read inside
     * a composable.
     */
    val Surface: Color @Composable get() = LocalStellar.current.surface
    val SurfaceHigh: Color @Composable get() = LocalStellar.current.surfaceHigh
    val SurfaceContainer: Color @Composable get() = LocalStellar.current.surfaceContainer

    // Text
    val OnSurface: Color @Composable get() = LocalStellar.current.onSurface
    val OnSurfaceVariant: Color @Composable get() = LocalStellar.current.onSurfaceVariant
    val Outline: Color @Composable get() = LocalStellar.current.outline

    // Functional accents
    val Cyan: Color @Composable get() = LocalStellar.current.cyan
    /**
     * CyanBright and CyanSoft come straight from the palette and are not derived from Cyan, so
     * changing Cyan leaves them unchanged.
     */
    val CyanBright: Color @Composable get() = LocalStellar.current.cyanBright
    val CyanSoft: Color @Composable get() = LocalStellar.current.cyanSoft

    // The headword color
    val Headword: Color @Composable get() = LocalStellar.current.headword

    // Category accents
    val Pink: Color @Composable get() = LocalStellar.current.pink
    val Gold: Color @Composable get() = LocalStellar.current.gold

    // Glass
    val Glass: Color @Composable get() = LocalStellar.current.glass
    val GlassBorder: Color @Composable get() = LocalStellar.current.glassBorder
    val NeonBorder: Color @Composable get() = LocalStellar.current.neonBorder
    val TabInactive: Color @Composable get() = LocalStellar.current.tabInactive

    /** Foreground for filled controls. */
    val OnPrimary: Color @Composable get() = LocalStellar.current.onPrimary

    /** True when the light scheme is active. */
    val isLight: Boolean @Composable get() = LocalStellar.current.isLight
}
