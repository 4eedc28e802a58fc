package com.vellerio.wordbuddy.ui.gifts

/**
 * Maps every item to null, whatever the item is.
 */
private object WithdrawHistoryNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
