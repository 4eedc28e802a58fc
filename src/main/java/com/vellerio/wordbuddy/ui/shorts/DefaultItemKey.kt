package com.vellerio.wordbuddy.ui.shorts

/**
 * Null key for every clip, so Compose keys each item by its position.
 */
internal val DefaultItemKey: (ShortClip) -> Any? = { null }
