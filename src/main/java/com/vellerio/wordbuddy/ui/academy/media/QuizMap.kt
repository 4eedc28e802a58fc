/*
 * Reads a JSON map payload into Compose geometry: insets as a top-left offset plus a size, and
 * named regions whose point rings go to QuizRegion for drawing and hit tests. Every y value is
 * mirrored against the map height.
 */
package com.vellerio.wordbuddy.ui.academy.media

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import org.json.JSONObject

/** Parsed quiz map with its insets and regions; y coordinates are flipped against the map height. */
internal class QuizMap(payload: JSONObject) {
    val width = payload.getDouble("width").toFloat()
    /**
     * Height is declared before insets and regions because their initializers read it; declared
     * after them, it would still be 0 at that point.
     */
    val height = payload.getDouble("height").toFloat()
    val insets = payload.getJSONArray("insets").let { array ->
        List(array.length()) { index ->
            val item = array.getJSONArray(index)
            val insetWidth = item.getDouble(2).toFloat()
            val insetHeight = item.getDouble(3).toFloat()
            // An inset's y marks its lower edge, so its flipped top is height minus y minus inset
            // height: a map height of 100, y of 10 and inset height of 20 give 70.
            Offset(item.getDouble(0).toFloat(), height - item.getDouble(1).toFloat() - insetHeight) to
                Size(insetWidth, insetHeight)
        }
    }
    val regions = payload.getJSONArray("regions").let { array ->
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            val rings = item.getJSONArray("rings").let { rings ->
                List(rings.length()) { ringIndex ->
                    val flat = rings.getJSONArray(ringIndex)
                    // Integer division drops any odd trailing number.
                    List(flat.length() / 2) { vertex ->
                        Offset(
                            flat.getDouble(vertex * 2).toFloat(),
                            height - flat.getDouble(vertex * 2 + 1).toFloat(),
                        )
                    }
                }.filter { it.size >= 3 }
            }
            QuizRegion(item.getString("name"), rings)
        }
    }
}
