package com.vellerio.wordbuddy.ui

/** Named bridge for `loginWithWechat`. */
class LoginWithWechatRef(private val viewModel: VocabViewModel) : () -> Unit {
    /**
     * Equals isn't overridden, so two wrappers of one view model are unequal.
     */
    override fun invoke() = viewModel.loginWithWechat()
}
