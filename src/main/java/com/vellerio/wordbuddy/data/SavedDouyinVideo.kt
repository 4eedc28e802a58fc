/*
 * Names a saved video by its title and the Android Uri where it is stored.
 */
package com.vellerio.wordbuddy.data

import android.net.Uri

data class SavedDouyinVideo(
    val title: String,
    val uri: Uri,
)
