/*
 * A shared function that ignores its argument and always returns null.
 */
package com.vellerio.wordbuddy.ui.gifts

internal object PurchaseHistoryNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
