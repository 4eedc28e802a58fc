/*
 * Function value that passes a Uri and a result callback to the view model's `uploadAvatar`.
 */
package com.vellerio.wordbuddy.ui

import android.net.Uri
import kotlin.Result

/** Named bridge for `uploadAvatar`. */
class UploadAvatarRef(private val viewModel: VocabViewModel) :
    (Uri, (Result<Unit>) -> Unit) -> Unit {
    override fun invoke(uri: Uri, callback: (Result<Unit>) -> Unit) =
        viewModel.uploadAvatar(uri, callback)
}
