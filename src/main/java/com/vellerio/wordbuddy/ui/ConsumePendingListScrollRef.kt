/*
 * Wraps the view model's consumePendingListScroll as a no-argument callable object.
 */
package com.vellerio.wordbuddy.ui

class ConsumePendingListScrollRef(private val viewModel: VocabViewModel) {
    operator fun invoke() {
        viewModel.consumePendingListScroll()
    }
}
