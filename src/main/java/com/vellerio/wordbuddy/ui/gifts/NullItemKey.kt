package com.vellerio.wordbuddy.ui.gifts

// Default per-item content type for lazy list items: always null.
internal val NullItemKey: (Any?) -> Any? = { _ -> null }
