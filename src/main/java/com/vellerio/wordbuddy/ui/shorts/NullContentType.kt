package com.vellerio.wordbuddy.ui.shorts

/**
 * Null content type for every clip, so all clips share one content type.
 */
internal val NullContentType: (ShortClip) -> Any? = { null }
