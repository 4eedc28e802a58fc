@file:JvmName("ScreenLayoutKt")

package com.vellerio.wordbuddy.ui.design

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 先套用 Scaffold 的 [PaddingValues]，再留出顶部状态栏；[applyTopSystemInset] 为 false 时不加状态栏间距。
 */
@Composable
fun Modifier.hotWordsScreen(
    scaffoldPadding: PaddingValues,
    applyTopSystemInset: Boolean = true,
): Modifier = this
        .padding(scaffoldPadding)
        .then(
            if (applyTopSystemInset) Modifier.windowInsetsPadding(
                WindowInsets.statusBars.only(WindowInsetsSides.Top),
            )
            else Modifier,
        )
