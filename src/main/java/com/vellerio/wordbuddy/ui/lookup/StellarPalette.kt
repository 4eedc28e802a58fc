/*
 * Defines the two colour sets of the Stellar look and passes the chosen one down the composition
 * through LocalStellar, which gives Dark when no provider sets a palette. The Modifier helpers
 * read LocalStellar.current inside composed. They therefore take whichever palette is provided at
 * the place they are applied, not at the place they are built.
 */
package com.vellerio.wordbuddy.ui.lookup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The colours of the Stellar look; [Stellar] reads the one provided through [LocalStellar]. */
data class StellarPalette(
    val background: Color,
    val surface: Color,
    val surfaceHigh: Color,
    val surfaceContainer: Color,
    val onSurface: Color,
    val onSurfaceVariant: Color,
    val outline: Color,
    val cyan: Color,
    val cyanBright: Color,
    val cyanSoft: Color,
    val headword: Color,
    val pink: Color,
    val gold: Color,
    val glass: Color,
    val glassBorder: Color,
    val neonBorder: Color,
    val tabInactive: Color,
    val onPrimary: Color,
    val isLight: Boolean,
) {
    /**
     * The isLight property already compiles to a JVM getter named isLight(). The JvmName gives
     * this function a different JVM name so the two signatures do not clash; both return the same
     * value.
     */
    @JvmName("isLightScheme")
    fun isLight(): Boolean = isLight

    companion object {
        /**
         * Default of LocalStellar, so any screen outside a palette provider draws with these
         * colours.
         */
        val Dark = StellarPalette(
            background = Color(0xFF0B1020), surface = Color(0xFF151B2E), surfaceHigh = Color(0xFF1E2640),
            surfaceContainer = Color(0xFF1A2136), onSurface = Color(0xFFE8ECF8), onSurfaceVariant = Color(0xFF9AA3BF),
            outline = Color(0xFF3A4460), cyan = Color(0xFF38D9F5), cyanBright = Color(0xFF7CF3FF),
            cyanSoft = Color(0xFF1F6F80), headword = Color(0xFFFFFFFF), pink = Color(0xFFFF5C8A),
            gold = Color(0xFFFFC857), glass = Color(0x1AFFFFFF), glassBorder = Color(0x33FFFFFF),
            neonBorder = Color(0x5538D9F5), tabInactive = Color(0xFF6B7390), onPrimary = Color(0xFF0B1020),
            isLight = false,
        )
        val Light = StellarPalette(
            background = Color(0xFFF4F7FB), surface = Color(0xFFFFFFFF), surfaceHigh = Color(0xFFEEF2F8),
            surfaceContainer = Color(0xFFE7ECF4), onSurface = Color(0xFF1A2033), onSurfaceVariant = Color(0xFF5B6480),
            outline = Color(0xFFC5CCDA), cyan = Color(0xFF0093B0), cyanBright = Color(0xFF00B8D9),
            cyanSoft = Color(0xFFB8EAF4), headword = Color(0xFF0B1020), pink = Color(0xFFE0245E),
            gold = Color(0xFFC98A00), glass = Color(0xCCFFFFFF), glassBorder = Color(0x1A000000),
            neonBorder = Color(0x4D0093B0), tabInactive = Color(0xFF8A93AD), onPrimary = Color(0xFFFFFFFF),
            isLight = true,
        )
    }
}

/**
 * As a static composition local, a change to the provided palette recomposes everything under the
 * provider rather than only the places that read it.
 */
val LocalStellar = staticCompositionLocalOf { StellarPalette.Dark }

/** The app has no wallpaper image: screens draw the palette's background colour. */
@Composable
fun hasStellarWallpaperBackground(): Boolean = false

/** Fills the screen with the palette's background. */
fun Modifier.stellarScreenBackground(): Modifier = composed {
    // composed is needed because a plain Modifier extension cannot read a CompositionLocal. The
    // palette is looked up in the composition where the modifier is used.
    background(LocalStellar.current.background)
}

/** A glass card: translucent fill and a thin border; [continuous] makes a pill shape. */
fun Modifier.stellarGlass(continuous: Boolean = false): Modifier = composed {
    val palette = LocalStellar.current
    // The Int overload of RoundedCornerShape takes percentages. 50 rounds each corner by half the
    // shorter side, giving a pill. 16 means 16 percent, so corners grow with the card rather than
    // staying a fixed dp.
    val shape = RoundedCornerShape(if (continuous) 50 else 16)
    // The fill and the border share one shape, so the 1 dp border traces the rounded fill exactly.
    background(palette.glass, shape).border(1.dp, palette.glassBorder, shape)
}
