/*
 * Renders a tap-to-answer map question: it picks a map from the question's interaction data,
 * parses the matching asset JSON once, and draws its insets and regions on a Canvas scaled to map
 * coordinates. Taps are scaled back into map coordinates, and the hit region's name goes to the
 * answer callback.
 */
package com.vellerio.wordbuddy.ui.academy.media

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import org.json.JSONObject

@Composable
fun AcademyMapTap(question: AcademyQuestion, enabled: Boolean, onAnswer: (String) -> Unit) {
    // Only the value "usa" selects the US map; a missing interaction, missing key or any other
    // value falls back to china.
    val map = if (question.body.optJSONObject("interaction")?.optString("map") == "usa") "usa" else "china"
    val context = LocalContext.current
    val quizMap =
        remember(map, context.assets) {
            // Any failure opening or parsing the asset becomes null, which shows the error text
            // instead of throwing.
            runCatching {
                context.assets.open("academy/maps/$map.json").bufferedReader().use {
                    QuizMap(JSONObject(it.readText()))
                }
            }.getOrNull()
        }
    if (quizMap == null) {
        Text("地图加载失败", color = Stellar.pink, fontSize = 14.ssp)
        return
    }
    // The tap detector outlives recompositions, so it reads the latest onAnswer through this state
    // without restarting.
    val picked by rememberUpdatedState(onAnswer)
    val description = if (map == "usa") "美国地图" else "中国地图"
    val modifier = Modifier
        .aspectRatio(quizMap.width / quizMap.height)
        .semantics(mergeDescendants = false) {
            contentDescription = description
        }
        .pointerInput(question.id, quizMap, enabled) {
            // When disabled, no detector is installed; because enabled is a key, toggling it
            // restarts this block.
            if (!enabled) return@pointerInput
            detectTapGestures { point ->
                // Convert the tap from view pixels into map coordinates; topmost region wins.
                val source = Offset(point.x * quizMap.width / size.width, point.y * quizMap.height / size.height)
                // Regions are drawn in list order, so later ones sit on top and searching reversed
                // lets the visible one win; e.g. on a 400px-wide view of an 800-wide map, a tap at
                // x=100 becomes x=200.
                quizMap.regions.asReversed().firstOrNull { it.contains(source) }?.let { picked(it.name) }
            }
        }
    Canvas(modifier) {
        // Stroke widths are divided by this factor so outlines keep their on-screen width after
        // scaling.
        val drawScale = size.width / quizMap.width
        withTransform({ scale(drawScale, size.height / quizMap.height, pivot = Offset.Zero) }) {
            quizMap.insets.forEach { (topLeft, area) ->
                drawRect(MapOutline.copy(alpha = 0.45f), topLeft, area, style = Stroke(width = 1.dp.toPx() / drawScale))
            }
            // Fills cycle by index, so the fifth region reuses the first colour.
            quizMap.regions.forEachIndexed { index, region ->
                drawPath(region.path, MapFills[index % MapFills.size])
                drawPath(region.path, MapOutline, style = Stroke(width = 0.65.dp.toPx() / drawScale))
            }
        }
    }
}

private val MapFills = listOf(
    Color(0xFFF2DB94), Color(0xFFC2DB94), Color(0xFFFAC284), Color(0xFFB3D6C2),
)
private val MapOutline = Color(0xFF594729)
