package com.vellerio.wordbuddy.ui

import android.net.Uri

/** References [VocabViewModel.setLookupImage]. */
internal class SetLookupImageRef(private val receiver: VocabViewModel) : Function1<Uri, Unit> {
    /**
     * Only the Uri is passed along, and the image is not opened here.
     */
    override fun invoke(uri: Uri) = receiver.setLookupImage(uri)
}
