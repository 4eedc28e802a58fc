/*
 * Turns a per-package content-type function into an index-based one by looking the index up in
 * packages.
 */
package com.vellerio.wordbuddy.ui.gifts

import com.vellerio.wordbuddy.data.PointPackage

internal class BuyPointsItemContentType(
  private val contentType: (PointPackage) -> Any?,
  private val packages: List<PointPackage>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(packages[index])
}
