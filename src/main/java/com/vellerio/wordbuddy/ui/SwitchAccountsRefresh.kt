/*
 * Delegates to the view model's refreshSwitchAccounts and suspends until that call returns.
 */
package com.vellerio.wordbuddy.ui

internal suspend fun refreshSwitchAccounts(viewModel: VocabViewModel) {
    viewModel.refreshSwitchAccounts()
}
