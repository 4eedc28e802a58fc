/*
 * Turns a per-package key function into an index-based one; the index must be within packages.
 */
package com.vellerio.wordbuddy.ui.gifts

import com.vellerio.wordbuddy.data.PointPackage

/** 按下标取条目并计算其 key */
internal class BuyPointsItemKey(
  private val key: (PointPackage) -> Any,
  private val packages: List<PointPackage>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(packages[index])
}
