/*
 * Wraps VocabViewModel.deleteWord as a one-argument function of a word id that forwards each call
 * to the view model bound at construction.
 */
package com.vellerio.wordbuddy.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ListContentDelete(viewModel: VocabViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    VocabViewModel::class.java,
    "deleteWord",
    "deleteWord(J)V",
    0
), kotlin.jvm.functions.Function1<Long, Any?> {
    override fun invoke(id: Long) {
        (receiver as VocabViewModel).deleteWord(id)
    }
}
