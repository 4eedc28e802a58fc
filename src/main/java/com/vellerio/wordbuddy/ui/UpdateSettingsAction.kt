/*
 * Hands a transform from old StudySettings to new ones to VocabViewModel.updateSettings without
 * applying the transform itself.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.StudySettings

internal class UpdateSettingsAction(private val viewModel: VocabViewModel) : ((StudySettings) -> StudySettings) -> Unit {
    override fun invoke(transform: (StudySettings) -> StudySettings) = viewModel.updateSettings(transform)
}
