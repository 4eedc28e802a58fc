/*
 * Study-mode settings screen that delegates entirely to AppSettingsScreen with a fixed title.
 */
package com.vellerio.wordbuddy.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.vellerio.wordbuddy.data.StudySettings

@Composable
fun ModeSettingsScreen(
    settings: StudySettings,
    onBack: () -> Unit,
    onChange: (StudySettings.() -> StudySettings) -> Unit,
    modifier: Modifier = Modifier,
) {
    // onChange receives a StudySettings transform rather than a finished value.
    AppSettingsScreen(
        settings = settings,
        onBack = onBack,
        onChange = onChange,
        modifier = modifier,
        title = "设置",
    )
}
