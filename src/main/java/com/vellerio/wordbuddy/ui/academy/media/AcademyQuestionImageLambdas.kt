/*
 * Holds the retry label as one shared composable lambda, so every use passes the same instance as
 * the button's row content.
 */
package com.vellerio.wordbuddy.ui.academy.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellerio.wordbuddy.ui.lookup.Stellar

internal object AcademyQuestionImageLambdas {
    // Content of the retry TextButton.
    @JvmField
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text("重试", color = Stellar.cyan)
    }
}
