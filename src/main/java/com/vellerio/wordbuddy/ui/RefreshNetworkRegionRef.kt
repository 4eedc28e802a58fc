/*
 * Function value that runs the view model's `refreshNetworkRegion` and delivers a String result or
 * a failure to the callback.
 */
package com.vellerio.wordbuddy.ui

import kotlin.Result

/** Named bridge for `refreshNetworkRegion`. */
class RefreshNetworkRegionRef(private val viewModel: VocabViewModel) :
    ((Result<String>) -> Unit) -> Unit {
    override fun invoke(callback: (Result<String>) -> Unit) =
        viewModel.refreshNetworkRegion(callback)
}
