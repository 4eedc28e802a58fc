/*
 * Adapts VocabViewModel.bindInviteCode into a function value that takes an invite code and a
 * result callback, and passes both on unchanged.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.WordBuddyApi

import kotlin.Result

internal class BindInviteCodeAction(private val viewModel: VocabViewModel) : (String, (Result<WordBuddyApi.BindInviteResult>) -> Unit) -> Unit {
    override fun invoke(inviteCode: String, callback: (Result<WordBuddyApi.BindInviteResult>) -> Unit) = viewModel.bindInviteCode(inviteCode, callback)
}
