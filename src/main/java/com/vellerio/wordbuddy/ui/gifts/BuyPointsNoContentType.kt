/*
 * Ignores its argument and always returns null for every item.
 */
package com.vellerio.wordbuddy.ui.gifts

internal val BuyPointsNoContentType: (Any?) -> Any? = { null }
