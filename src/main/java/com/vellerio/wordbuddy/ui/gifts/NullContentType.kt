package com.vellerio.wordbuddy.ui.gifts

// Default per-item content type for lazy list items: always null.
internal val NullContentType: (Any?) -> Any? = { _ -> null }
