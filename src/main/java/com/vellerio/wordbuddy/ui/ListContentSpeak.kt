/*
 * Wraps VocabViewModel.speak as a one-argument function of a VocabEntry, bound to the view model
 * given at construction.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.VocabEntry
import kotlin.jvm.internal.FunctionReferenceImpl

private class ListContentSpeak(viewModel: VocabViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    VocabViewModel::class.java,
    "speak",
    "speak(Lcom/vellerio/wordbuddy/data/VocabEntry;)V",
    0
), kotlin.jvm.functions.Function1<VocabEntry, Any?> {
    /**
     * The stored receiver is cast back to VocabViewModel before the entry is forwarded.
     */
    override fun invoke(entry: VocabEntry) {
        (receiver as VocabViewModel).speak(entry)
    }
}
