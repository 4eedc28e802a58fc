package com.vellerio.wordbuddy.ui.gifts

/**
 * Key selector that maps every item, including null, to null.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
