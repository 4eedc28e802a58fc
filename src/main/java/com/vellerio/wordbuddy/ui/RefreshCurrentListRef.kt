/*
 * No-argument callable that forwards each call to the view model's refreshCurrentList.
 */
package com.vellerio.wordbuddy.ui

class RefreshCurrentListRef(private val viewModel: VocabViewModel) {
    operator fun invoke() {
        viewModel.refreshCurrentList()
    }
}
