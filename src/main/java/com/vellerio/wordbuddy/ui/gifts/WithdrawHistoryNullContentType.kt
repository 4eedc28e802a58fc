/*
 * A content-type function that returns null for every item, giving all items one type.
 */
package com.vellerio.wordbuddy.ui.gifts

internal object WithdrawHistoryNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
