/*
 * Turns VocabViewModel.reorderWords into a two-argument function that passes the from and to
 * positions straight through, in that order.
 */
package com.vellerio.wordbuddy.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ListContentReorder(viewModel: VocabViewModel) : FunctionReferenceImpl(
    2,
    viewModel,
    VocabViewModel::class.java,
    "reorderWords",
    "reorderWords(II)V",
    0
), Function2<Int, Int, Any?> {
    override fun invoke(from: Int, to: Int) {
        (receiver as VocabViewModel).reorderWords(from, to)
    }
}
