/*
 * Draws the academy news-show scenes: a fixed 1024 by 756 design frame, letterboxed over either a
 * studio picture or a city painted in code, plus the pieces placed inside it. NewsStage and
 * NewsOpeningStage measure the space, derive one scale and pass a NewsFrame built from it to their
 * content lambdas. The caption, presenter and timer are NewsFrame extensions, so they are placed
 * through its dp, sp and bounds helpers in design units. The presenter's blink or talk loop and
 * the stamp's pop-in each keep their own Compose state, and NewsCity uses the same frame size so
 * its floor grid matches the letterboxed area.
 */
package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.vellerio.wordbuddy.R
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Design-unit size of the frame; every coordinate passed to bounds, dp and sp below is in this
 * space.
 */
private const val FrameWidth = 1024f
internal const val FrameHeight = 756f
internal val NewsNight = Color(0xFF172942)
internal val StampOchre = Color(0xFFB8661A)
internal val StampBrown = Color(0xFF8C4742)
internal val NewsGold = Color(0xFFFFDC26)
/**
 * Two choice squares 248 units wide, centred 270 units apart at y 512, leave a 22-unit gap between
 * them.
 */
internal val ChoiceCenters = listOf(377f, 647f)
internal const val ChoiceY = 512f
internal const val ChoiceSide = 248f

@Composable
internal fun NewsStage(
  studio: Boolean = false,
  overlay: (@Composable NewsFrame.() -> Unit)? = null,
  content: @Composable NewsFrame.() -> Unit,
) {
  Box(Modifier.fillMaxSize()) {
    if (studio) {
      Image(
        painter = painterResource(R.drawable.academy_news_studio),
        contentDescription = null,
        modifier = Modifier.matchParentSize(),
        contentScale = ContentScale.FillBounds,
      )
    } else {
      NewsCity(
        modifier = Modifier.matchParentSize(),
      )
    }
    BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.displayCutout)) {
      // The smaller ratio wins so the whole frame fits: a 2048 by 756 dp area gives min(2, 1) = 1,
      // so the frame is 1024 by 756 dp with 512 dp of background on each side.
      val scale = min(maxWidth.value / FrameWidth, maxHeight.value / FrameHeight)
      // A zero-size measurement would give a zero scale, so nothing is laid out until there is
      // space.
      if (scale <= 0f) return@BoxWithConstraints
      val frame = NewsFrame(scale, LocalDensity.current.fontScale)
      // The design frame is letterboxed in the middle of the available space.
      Box(Modifier.align(Alignment.Center).size(frame.dp(FrameWidth), frame.dp(FrameHeight))) {
        frame.content()
      }
      // The overlay sits in the inset-padded box rather than the frame box, so it can cover the
      // bars too while using the same scale.
      overlay?.invoke(frame)
    }
  }
}

@Composable
internal fun NewsOpeningStage(
  studio: Boolean,
  content: @Composable NewsFrame.(Float) -> Unit,
) {
  BoxWithConstraints(Modifier.fillMaxSize()) {
    // Only the height decides the scale, so the width may be wider or narrower than the frame;
    // content gets the visible width in design units, for example 1200 by 600 dp gives scale about
    // 0.794 and a width of about 1512 units.
    val scale = maxHeight.value / FrameHeight
    if (scale <= 0f) return@BoxWithConstraints
    Image(
      painter = painterResource(R.drawable.academy_news_studio),
      contentDescription = null,
      modifier = Modifier.matchParentSize(),
      contentScale = ContentScale.FillBounds,
    )
    // The studio image is always drawn here; when studio is true the zoomed city is painted over
    // it. This stage applies no cutout padding.
    if (studio) {
      NewsCity(
        modifier = Modifier.matchParentSize(),
        zoomed = true,
      )
    }
    content(NewsFrame(scale, LocalDensity.current.fontScale), maxWidth.value / scale)
  }
}

@Composable
internal fun NewsFrame.NewsCaption(
  line: String,
  visible: Int,
  cx: Float,
  cy: Float,
  width: Float,
  height: Float,
  presenting: Boolean,
) {
  // Nothing is shown until at least one character is revealed, so an empty caption leaves no empty
  // box.
  if (visible == 0 || line.isEmpty()) return
  // Characters past the revealed count stay transparent so the layout does not shift while typing.
  val revealed = remember(line, visible) {
    buildAnnotatedString {
      append(line)
      // coerceIn keeps the range valid: for "Hello" with visible 2, "llo" is transparent, and a
      // count past the length gives an empty styled range.
      addStyle(SpanStyle(color = Color.Transparent), visible.coerceIn(0, line.length), line.length)
    }
  }
  // Presenting mode uses a smaller font, a rounder grey box and a thinner dark border; otherwise
  // the box is near black with a red border.
  val font = if (presenting) 34f else 36f
  val rounded = RoundedCornerShape(dp(if (presenting) 9f else 5f))
  Box(
    bounds(cx, cy, width, height),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = revealed,
      modifier = Modifier
        .background(
          if (presenting) Color(0xEB404040)
          else Color(0xEA121216),
          rounded,
        )
        .border(
          width = dp(if (presenting) 3f else 4f),
          color = if (presenting) Color(0xFF141414)
          else Color(0xFF8C1F24),
          shape = rounded,
        )
        .padding(horizontal = dp(24f), vertical = dp(12f)),
      color = Color.White,
      fontSize = sp(font),
      lineHeight = sp(font * 1.2f),
      fontWeight = FontWeight.SemiBold,
      textAlign = TextAlign.Center,
    )
  }
}

@Composable
internal fun NewsFrame.Presenter(
  presenter: NewsPresenter,
  cx: Float,
  baselineY: Float,
  scale: Float,
  talking: Boolean = false,
  closed: Boolean = false,
  rotation: Float = 0f,
) {
  var open by remember { mutableStateOf(false) }
  // Blinks slowly while idle, flaps the mouth quickly while talking.
  LaunchedEffect(talking, closed) {
    open = false
    if (closed) return@LaunchedEffect
    delay(if (talking) 130L else 2100L)
    while (true) {
      open = true
      delay(if (talking) 105L else 115L)
      open = false
      delay(if (talking) 130L else 2100L)
    }
  }
  Image(
    painter = painterResource(
      when {
        closed -> presenter.shut
        open && talking -> presenter.mouth
        open -> presenter.shut
        else -> presenter.idle
      },
    ),
    contentDescription = null,
    modifier = bounds(cx, baselineY - 12f * scale, 88f * scale, 96f * scale)
      .graphicsLayer { rotationZ = rotation },
  )
}

@Composable
internal fun NewsFrame.Timer(remaining: Int) {
  // Centred at x 512, half the frame width; the 62-unit bar is at the bottom of this 112-unit box
  // and the TIMER label at the top.
  Box(
    bounds(512f, 282f, 500f, 112f),
    contentAlignment = Alignment.TopCenter,
  ) {
    Canvas(Modifier.align(Alignment.BottomCenter).size(dp(500f), dp(62f))) {
      // Canvas pixels per design unit, so the widths and steps below keep their proportions at any
      // size.
      val scale = size.width / 500f
      val cream = Color(0xFFFFC70D)
      val brown = Color(0xFF8C4705)
      val railHeight = size.height * 0.3f
      val available = size.width - 33f * scale
      val gap = available * 0.028f
      // Ten cells share the width with eleven gaps: at scale 1, available is 467, gap about 13.08
      // and cell about 32.32.
      val cell = (available - 11f * gap) / 10f
      val track = size.height - railHeight * 2f
      drawRect(cream)
      // Starts after half of the 33-unit margin plus one gap, so the cells are centred.
      var left = (size.width - available) / 2f + gap
      repeat(10) { index ->
        val rect = Rect(left, railHeight, left + cell, railHeight + track)
        drawRect(
          color = if (index < remaining) Color(0xFFE6E6D6)
          else Color(0xFF0A1429),
          topLeft = rect.topLeft,
          size = rect.size,
        )
        // Segments whose index is below remaining are light and hatched, the rest dark; 10 or more
        // fills all of them, 0 or less none.
        if (index < remaining) {
          // Diagonal hatching inside each remaining segment.
          val fill = Path().apply { addRect(rect) }
          clipPath(fill) {
            // Each line rises at 45 degrees over one cell height, so starting one height left of
            // the cell covers its lower-left corner; the clip trims the overflow.
            var x = rect.left - rect.height
            while (x < rect.right) {
              drawLine(
                color = Color(0xFFFAFAFA),
                start = Offset(x, rect.bottom),
                end = Offset(x + rect.height, rect.top),
                strokeWidth = 6f * scale,
              )
              x += 13f * scale
            }
          }
        }
        // A thin divider on the right edge of every cell, filled or not.
        drawLine(
          color = brown,
          start = rect.topRight,
          end = rect.bottomRight,
          strokeWidth = 1.4f * scale,
        )
        left += cell + gap
      }
      // Top and bottom rails occupy the bands above and below the cell row, each with a fill, an
      // outline and a highlight stripe 34% of the way down.
      listOf(0f, size.height - railHeight).forEach { top ->
        drawRoundRect(
          color = cream,
          topLeft = Offset(0f, top),
          size = Size(size.width, railHeight),
          cornerRadius = CornerRadius(railHeight * 0.46f),
        )
        drawRoundRect(
          color = brown,
          topLeft = Offset(0f, top),
          size = Size(size.width, railHeight),
          cornerRadius = CornerRadius(railHeight * 0.46f),
          style = Stroke(width = 4f * scale),
        )
        drawLine(
          Color(0xFFFFF273),
          Offset(size.width * 0.05f, top + railHeight * 0.34f),
          Offset(size.width * 0.95f, top + railHeight * 0.34f),
          strokeWidth = railHeight * 0.2f,
        )
      }
    }
    Text(
      text = "TIMER",
      modifier = Modifier.semantics {
        // Screen readers get "N seconds remaining" in Chinese instead of the visible TIMER label.
        contentDescription = "剩余 $remaining 秒"
      },
      style = TextStyle(
        color = NewsGold,
        fontSize = sp(38f),
        lineHeight = sp(42f),
        fontWeight = FontWeight.Black,
        shadow = Shadow(
          color = Color.Black,
          offset = Offset(2f, 3f),
          blurRadius = 5f,
        ),
      ),
    )
  }
}

@Composable
internal fun NewsStamp(correct: Boolean, colour: Color, modifier: Modifier = Modifier) {
  // The Animatables are remembered without keys, so their starting values come from the first
  // composition only.
  val scale = remember { Animatable(if (correct) 1f else 0.87f) }
  val opacity = remember { Animatable(if (correct) 1f else 0f) }
  if (!correct) {
    LaunchedEffect(Unit) {
      // Both animations run together: a 90 ms fade-in and a bouncy spring from 0.87 up to full
      // size. A correct stamp appears at once.
      coroutineScope {
        launch { opacity.animateTo(1f, tween(90)) }
        launch {
          scale.animateTo(
            1f,
            spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessHigh),
          )
        }
      }
    }
  }
  Canvas(
    modifier
      .semantics { contentDescription = if (correct) "答对，O" else "答错，X" }
      .graphicsLayer {
        alpha = opacity.value
        scaleX = scale.value
        scaleY = scale.value
      },
  ) {
    // Ring radius is 34% and stroke width 9% of the shorter side; a 100 px canvas gives radius 34
    // and width 9.
    val radius = size.minDimension * 0.34f
    val width = size.minDimension * 0.09f
    if (correct) {
      drawCircle(
        color = colour,
        radius = radius,
        style = Stroke(width = width),
      )
    } else {
      // With the default butt caps, the outer corner of each diagonal lands at radius plus half
      // the width, the same reach as the ring's outer edge; at 100 px half is about 35.32.
      val half = radius + width * (1f - 1f / sqrt(2f)) / 2f
      drawLine(colour, center - Offset(half, half), center + Offset(half, half), width)
      drawLine(colour, center + Offset(-half, half), center + Offset(half, -half), width)
    }
  }
}

@Composable
private fun NewsCity(modifier: Modifier, zoomed: Boolean = false) {
  // Fixed seed keeps the skyline identical between compositions.
  val city = remember {
    // Seventy-two buildings: widths 28 to 55 units, heights 22% to 55% of the horizon height and
    // gaps of 4 to 14 units.
    val random = Random(4186)
    List(72) {
      val width = 28f + random.nextFloat() * 27f
      CityBuilding(
        width = width,
        height = 0.22f + random.nextFloat() * 0.33f,
        spacing = 4f + random.nextFloat() * 10f,
        tint = Color(
          0.35f + random.nextFloat() * 0.2f,
          0.30f + random.nextFloat() * 0.15f,
          0.28f + random.nextFloat() * 0.12f,
        ),
      )
    }
  }
  Canvas(modifier) {
    val sharedScale = min(size.height / FrameHeight, size.width / FrameWidth)
    // Zoomed mode enlarges building widths by 1.6, while clouds and grid keep the unzoomed scale.
    val scale = if (zoomed) sharedScale * 1.6f else sharedScale
    val horizon = size.height * if (zoomed) 0.49f else 0.5f
    // Vertical offset of the letterboxed frame's top, used only to find its bottom edge for the
    // floor grid.
    val top = (size.height - FrameHeight * sharedScale) / 2f
    drawRect(
      if (zoomed) Color(0xFF0A92E9) else Color(0xFF408CEB),
      size = Size(size.width, horizon),
    )
    listOf(0.20f, 0.45f, 0.70f, 0.88f).forEach { ratio ->
      drawOval(
        Color.White.copy(alpha = 0.9f),
        topLeft = Offset(size.width * ratio - 56f * sharedScale, horizon * (if (zoomed) 0.28f else 0.62f) - 17f * sharedScale),
        size = Size(112f * sharedScale, 34f * sharedScale),
      )
    }
    var x = 22f * scale
    for (building in city) {
      // Heights are fractions of the horizon rather than scaled units, raised 30% in zoomed mode.
      val height = horizon * building.height * if (zoomed) 1.3f else 1f
      drawRect(
        color = building.tint,
        topLeft = Offset(x, horizon - height),
        size = Size(building.width * scale, height),
      )
      x += (building.width + building.spacing) * scale
      // Stops once the next position is within 20 scaled units of the right edge, so fewer than 72
      // buildings may be drawn; a very wide canvas can end before reaching it.
      if (x >= size.width - 20f * scale) break
    }
    if (!zoomed) {
      drawRect(
        Color(0xFFC7C9CC),
        topLeft = Offset(0f, horizon),
        size = Size(size.width, size.height - horizon),
      )
      val bottom = top + FrameHeight * sharedScale
      // Fifteen vertical lines at fourteenths of the width include both edges, from the horizon
      // down to the frame bottom.
      repeat(15) { index ->
        val verticalX = index * size.width / 14f
        drawLine(
          Color(0xFF9E9E9E),
          Offset(verticalX, horizon),
          Offset(verticalX, bottom),
          strokeWidth = 1.5f * sharedScale,
        )
      }
      // Seven horizontal lines split the floor from the horizon to the frame bottom into six
      // bands.
      repeat(7) { index ->
        val lineY = horizon + index * (bottom - horizon) / 6f
        drawLine(
          Color(0xFF9E9E9E),
          Offset(0f, lineY),
          Offset(size.width, lineY),
          strokeWidth = 1.5f * sharedScale,
        )
      }
      // An 87-unit darker band ends at the frame bottom; the lighter floor below it fills any bar
      // under the frame.
      drawRect(
        Color(0xFF8C8F94),
        topLeft = Offset(0f, bottom - 87f * sharedScale),
        size = Size(size.width, 87f * sharedScale),
      )
    }
  }
}
