/*
 * Exposes VocabViewModel.loadMoreWords as a no-argument function, so a caller can trigger it
 * without holding the view model.
 */
package com.vellerio.wordbuddy.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ListContentLoadMore(viewModel: VocabViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    VocabViewModel::class.java,
    "loadMoreWords",
    "loadMoreWords()V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        (receiver as VocabViewModel).loadMoreWords()
    }
}
