/*
 * Exposes VocabViewModel.updateSettings as a function value that takes a settings transform.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.StudySettings

/** References [VocabViewModel.updateSettings]. */
internal class UpdateSettingsRef(private val receiver: VocabViewModel) : Function1<(StudySettings) -> StudySettings, Unit> {
    /**
     * The transform from StudySettings to StudySettings is passed on without being called here.
     */
    override fun invoke(update: (StudySettings) -> StudySettings) = receiver.updateSettings(update)
}
