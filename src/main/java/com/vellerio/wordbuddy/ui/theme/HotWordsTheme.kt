/*
 * Picks the light or dark Stellar palette, builds a Material colour scheme from its cyan,
 * background and surface, and hands the palette and a scheme-dependent accent down through
 * composition locals. HwColors holds colours that stay the same in both schemes. hwColors() reads
 * the accent that HotWordsTheme provides, or the default in LocalHwColors when called outside the
 * theme.
 */
package com.vellerio.wordbuddy.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.vellerio.wordbuddy.ui.lookup.LocalStellar
import com.vellerio.wordbuddy.ui.lookup.StellarPalette

/** Fixed text and surface colours of the word blocks. */
object HwColors {
    val textPrimary = Color(0xFF1A2033)
    val textSecondary = Color(0xFF5B6480)
    val textTertiary = Color(0xFF8A93AD)
    val surfaceGray = Color(0xFFE7ECF4)
    val userNoteHighlight = Color(0xFFFF8A00)
}

/** Colours that follow the light or dark scheme. */
@Immutable
data class HwSchemeColors(val accentBlue: Color)

/**
 * Callers outside HotWordsTheme get this default. Because the local is static, a new provided
 * value recomposes everything under the provider, not only the composables that read it.
 */
private val LocalHwColors = staticCompositionLocalOf { HwSchemeColors(accentBlue = Color(0xFF38D9F5)) }

@Composable
fun hwColors(): HwSchemeColors = LocalHwColors.current

/** The app's theme: Material colours and the Stellar palette, light or dark. */
@Composable
fun HotWordsTheme(light: Boolean = false, content: @Composable () -> Unit) {
    // light defaults to false, so a caller that passes nothing gets the dark palette.
    val palette = if (light) StellarPalette.Light else StellarPalette.Dark
    val scheme = if (light) {
        lightColorScheme(primary = palette.cyan, background = palette.background, surface = palette.surface)
    } else {
        darkColorScheme(primary = palette.cyan, background = palette.background, surface = palette.surface)
    }
    // Both locals wrap MaterialTheme, so content sees them along with the matching Material
    // scheme.
    CompositionLocalProvider(
        LocalStellar provides palette,
        LocalHwColors provides HwSchemeColors(accentBlue = palette.cyan),
    ) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
