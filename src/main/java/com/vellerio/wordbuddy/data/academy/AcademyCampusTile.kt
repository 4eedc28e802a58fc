/*
 * A single board tile: id, kind, lane index and rise value.
 */
package com.vellerio.wordbuddy.data.academy

data class AcademyCampusTile(
  val id: String,
  val kind: String,
  val lane: Int,
  val rise: Double,
)
