package com.vellerio.wordbuddy.ui

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that loads the home lookup. */
internal class LoadHomeLookupAction(private val viewModel: VocabViewModel) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored, so loading runs in whichever coroutine invokes this and
     * returns when loadHomeLookup does.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.loadHomeLookup()
    }
}
