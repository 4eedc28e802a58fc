/*
 * No-argument callable that forwards each call to the view model's releaseListAnchor.
 */
package com.vellerio.wordbuddy.ui

class ReleaseListAnchorRef(private val viewModel: VocabViewModel) {
    operator fun invoke() {
        viewModel.releaseListAnchor()
    }
}
