package com.vellerio.wordbuddy.ui.list

import kotlin.jvm.internal.Lambda

// Turns an (index, item) key selector into a key-by-index function.
class ItemsIndexedKeyLambda(
  private val key: (Int, Any?) -> Any,
  private val items: List<Any?>,
) : Lambda<Any>(1), (Int) -> Any {
  /**
   * The index must be inside items; an index out of range throws instead of yielding a key.
   */
  override fun invoke(index: Int): Any = key(index, items[index])
}
