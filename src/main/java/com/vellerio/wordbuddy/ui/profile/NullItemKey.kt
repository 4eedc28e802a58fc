package com.vellerio.wordbuddy.ui.profile

/**
 * Always yields null, whatever value it is given.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
