package com.vellerio.wordbuddy.ui.shorts

/**
 * Null key for every clip, so Compose keys each item by its position.
 */
private val DefaultItemKey: (ShortClip) -> Any? = { null }
