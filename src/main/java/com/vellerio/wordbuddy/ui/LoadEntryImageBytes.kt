/*
 * Returns the bytes that ImageCodec.fromUri gives for a URI, passing the application context.
 */
package com.vellerio.wordbuddy.ui

import android.net.Uri

import com.vellerio.wordbuddy.data.ImageCodec

internal suspend fun VocabViewModel.loadEntryImageBytes(uri: Uri): ByteArray =
    ImageCodec.fromUri(getApplication(), uri)
