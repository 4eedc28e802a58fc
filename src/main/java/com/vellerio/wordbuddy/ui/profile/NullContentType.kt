/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.vellerio.wordbuddy.ui.profile

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
