/*
 * Function value that takes only a result callback and asks VocabViewModel.fetchInviteInfo to
 * deliver the invite info through it.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.WordBuddyApi

import kotlin.Result

internal class FetchInviteInfoAction(private val viewModel: VocabViewModel) : ((Result<WordBuddyApi.InviteInfo>) -> Unit) -> Unit {
    override fun invoke(callback: (Result<WordBuddyApi.InviteInfo>) -> Unit) = viewModel.fetchInviteInfo(callback)
}
