/*
 * Draws the small teaching diagrams for graduation questions and decides whether a question's
 * picture must be shown. The extension function checks the question's picture id, body flag and
 * prompt text. The composable fits a 300 by 100 design onto any canvas size and draws one of four
 * fixed sketches, with coordinates measured from the canvas centre. The sketch's description is
 * also exposed to accessibility services.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription

import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import com.vellerio.wordbuddy.ui.academy.news.NewsFrame

/**
 * Matches prompt phrases that refer to a figure, such as ones pointing at the picture above or
 * below.
 */
private val GraduationImageReference = Regex("如[上下右左]?图|图[中示]|[上下右左]图|这张图|该图|图上所示|看图|图表所示")

// Pictures whose image is only required when the question body explicitly asks for it.
private val GraduationDecorativePictures = setOf("atom_orbit", "scroll_poem", "world_map", "great_wall", "piano_keys")

/**
 * Returns false when there is no picture. Otherwise the body flag pictureRequired wins. Failing
 * that, a non-decorative picture counts as required only when the prompt refers to a figure.
 */
fun AcademyQuestion.hasRequiredGraduationImage(): Boolean {
    val id = picture ?: return false
    return body.optBoolean("pictureRequired") || id !in GraduationDecorativePictures && GraduationImageReference.containsMatchIn(prompt)
}

@Composable
internal fun NewsFrame.GraduationQuestionDiagram(diagram: GraduationDiagram, modifier: Modifier) {
    // The description is set on the canvas itself, so screen readers announce the diagram as one
    // item.
    Canvas(modifier.background(Color(0xFFF8EFD9)).border(dp(1.5f), Color(0xFF9F8661)).semantics(mergeDescendants = false) { contentDescription = diagram.description }) {
        // The smaller ratio keeps the whole 300 by 100 design visible. For example, a 600 by 100
        // canvas gives min(2, 1) = 1.
        val scale = minOf(size.width / 300f, size.height / 100f)
        val center = center
        // Scaling about the centre lets every drawing coordinate be an offset from that centre.
        withTransform({ scale(scale, scale, center) }) {
            fun point(x: Float, y: Float) = center + Offset(x, y)
            fun line(startX: Float, startY: Float, endX: Float, endY: Float) = drawLine(PaperInk, point(startX, startY), point(endX, endY), 2.4f, cap = StrokeCap.Round)
            // Draws only horizontal arrows, with the head at the far end of the line.
            fun arrow(from: Offset, length: Float, color: Color) {
                val to = from + Offset(length, 0f)
                drawLine(color, from, to, 2.5f, cap = StrokeCap.Round)
                // The head strokes point back toward the start. For length 48 they run 7 units
                // left; for -48 they run 7 units right.
                val sign = if (length > 0) -1f else 1f
                listOf(-5f, 5f).forEach { y -> drawLine(color, to, to + Offset(sign * 7f, y), 2.5f, cap = StrokeCap.Round) }
            }

            val green = Color(0xFF34749A); val orange = Color(0xFFB96539)
            when (diagram) {
                GraduationDiagram.Lens -> {
                    drawLine(PaperInk, point(-121f, 0f), point(123f, 0f), 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 4f)))
                    val top = point(-14f, -37f); val bottom = point(-14f, 37f)
                    drawPath(Path().apply { moveTo(top.x, top.y); quadraticTo(top.x - 30f, center.y, bottom.x, bottom.y); quadraticTo(top.x + 30f, center.y, top.x, top.y); close() }, green.copy(alpha = .3f))
                    // The three parallel rays meet at the focus (43, 0) and then spread to x = 78.
                    // At y = 20, a ray lands at -12.2.
                    listOf(-20f, 0f, 20f).forEach { y ->
                        arrow(point(-103f, y), 82f, orange)
                        drawLine(orange, point(-14f, y), point(43f, 0f), 1.8f)
                        drawLine(orange, point(43f, 0f), point(78f, -y * .61f), 1.8f)
                    }
                    line(78f, -30f, 78f, 30f); arrow(point(91f, 36f), 25f, green)
                }
                GraduationDiagram.Collision -> {
                    drawCircle(green, 17f, point(-97f, 0f)); drawCircle(orange, 17f, point(97f, 0f))
                    arrow(point(-74f, 0f), 48f, green); arrow(point(74f, 0f), -48f, orange)
                }
                GraduationDiagram.Pendulum -> {
                    line(-41f, -35f, 41f, -35f); drawLine(PaperInk, point(0f, -35f), point(0f, 39f), 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
                    line(0f, -35f, 22f, 29f); drawCircle(PaperInk, 3.5f, point(0f, -35f)); drawCircle(green, 10f, point(22f, 29f))
                    // The 46-unit box is centred on the pivot (0, -35), so the arc sweeps 34
                    // degrees around the pivot, starting at 56 degrees.
                    drawArc(orange, 56f, 34f, false, point(-23f, -58f), Size(46f, 46f), style = Stroke(2f))
                }
                GraduationDiagram.Circuit -> {
                    // The top wire is broken by a rectangle, and the bottom wire leaves a gap from
                    // -5 to 5.
                    line(-82f, -26f, -24f, -26f); line(24f, -26f, 82f, -26f); drawRect(green, point(-24f, -35f), Size(48f, 18f), style = Stroke(2.6f)); line(-82f, -26f, -82f, 26f); line(82f, -26f, 82f, 26f); line(-82f, 26f, -5f, 26f); line(5f, 26f, 82f, 26f)
                    // Two parallel plates of unequal length fill the bottom gap.
                    line(-5f, 13f, -5f, 39f); line(5f, 19f, 5f, 33f)
                }
            }
        }
    }
}
