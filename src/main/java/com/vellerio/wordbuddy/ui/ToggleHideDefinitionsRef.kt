/*
 * No-argument callable that forwards each call to the view model's toggleHideDefinitions.
 */
package com.vellerio.wordbuddy.ui

class ToggleHideDefinitionsRef(private val viewModel: VocabViewModel) {
    operator fun invoke() {
        viewModel.toggleHideDefinitions()
    }
}
