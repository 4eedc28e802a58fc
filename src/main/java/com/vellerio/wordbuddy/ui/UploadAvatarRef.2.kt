package com.vellerio.wordbuddy.ui

import android.net.Uri

/**
 * Callable wrapper; onDone receives the upload's success or failure as a Result.
 */
class UploadAvatarRef(private val viewModel: VocabViewModel) {
    operator fun invoke(uri: Uri, onDone: (Result<Unit>) -> Unit) {
        viewModel.uploadAvatar(uri, onDone)
    }
}
