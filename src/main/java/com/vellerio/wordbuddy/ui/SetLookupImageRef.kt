/*
 * Function value that passes an image Uri to the view model's `setLookupImage`.
 */
package com.vellerio.wordbuddy.ui

import android.net.Uri

/** Named bridge for `setLookupImage`. */
class SetLookupImageRef(private val viewModel: VocabViewModel) : (Uri) -> Unit {
    override fun invoke(uri: Uri) = viewModel.setLookupImage(uri)
}
