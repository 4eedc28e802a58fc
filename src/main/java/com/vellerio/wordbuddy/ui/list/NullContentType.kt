/*
 * Content type function that returns null for every item.
 */
package com.vellerio.wordbuddy.ui.list

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(contentType: Any?): Nothing? = null
}
