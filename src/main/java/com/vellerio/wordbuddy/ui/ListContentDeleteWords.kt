/*
 * Adapts VocabViewModel.deleteWords into a function of a list of ids that casts the bound receiver
 * back and passes the list unchanged.
 */
package com.vellerio.wordbuddy.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ListContentDeleteWords(viewModel: VocabViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    VocabViewModel::class.java,
    "deleteWords",
    "deleteWords(Ljava/util/List;)V",
    0
), kotlin.jvm.functions.Function1<List<Long>, Any?> {
    override fun invoke(ids: List<Long>) {
        (receiver as VocabViewModel).deleteWords(ids)
    }
}
