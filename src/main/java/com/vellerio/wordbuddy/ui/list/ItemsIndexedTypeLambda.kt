package com.vellerio.wordbuddy.ui.list

import kotlin.jvm.internal.Lambda

// Every item gets the same (null) content type.
class ItemsIndexedTypeLambda(private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
  /**
   * Still reads items, so an index out of range throws even though the result is always null.
   */
  override fun invoke(index: Int): Any? = items[index]?.let { null }
}
