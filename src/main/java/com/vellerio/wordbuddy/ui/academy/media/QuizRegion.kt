/*
 * Holds one region's rings both as a drawable Path and as raw points for an even-odd point test,
 * so a point inside a hole ring counts as outside.
 */
package com.vellerio.wordbuddy.ui.academy.media

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

/** A named region outline made of closed rings; the even-odd test lets inner rings act as holes. */
internal class QuizRegion(val name: String, private val rings: List<List<Offset>>) {
    val path = Path()
    init {
        rings.forEach { ring ->
            path.moveTo(ring.first().x, ring.first().y)
            ring.drop(1).forEach { path.lineTo(it.x, it.y) }
            path.close()
        }
    }
    fun contains(point: Offset): Boolean {
        var inside = false
        for (ring in rings) {
            // Starting from the last vertex brings the closing edge into the test.
            var previous = ring.last()
            for (current in ring) {
                // The strict straddle check keeps current.y and previous.y apart, so the divisor
                // is never zero.
                if (
                    previous.y > point.y != current.y > point.y &&
                    point.x < (current.x - previous.x) * (point.y - previous.y) /
                        (current.y - previous.y) + previous.x
                ) inside = !inside
                previous = current
            }
        }
        return inside
    }
}
