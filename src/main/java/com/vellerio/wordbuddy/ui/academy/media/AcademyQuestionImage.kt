/*
 * Loads a question's picture off the main thread and shows it as a captioned image, as a picture
 * partly hidden by a grid of cover cells, or as a find-objects hunt. The picture key from the
 * question body goes through loadPicture, which uses the memory cache, a download or a bundled
 * asset, and produceState exposes the result as null while loading, a failure, or a bitmap. For
 * hunts, readTargets parses the target regions once per question revision. Each tap that hits a
 * new target adds its index to found, which drives the outline canvas, the progress callback and,
 * once every target is found, onAnswer. onReady is told whether both the bitmap and the targets
 * are usable.
 */
package com.vellerio.wordbuddy.ui.academy.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellerio.wordbuddy.data.academy.AcademyClient
import com.vellerio.wordbuddy.data.academy.AcademyQuestion
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The download loop throws as soon as the next chunk would push the buffer past 2 MiB.
 */
private const val MaxImageBytes = 2 * 1024 * 1024
/**
 * Bundled keys may contain only lowercase letters and underscores, 1 to 30 characters, so a key
 * cannot add separators or dots to the asset path built in loadPicture.
 */
private val BundledImageKey = Regex("[a-z_]{1,30}")
/**
 * Shared by every call and bounded by bitmap memory, not by entry count, because sizeOf returns
 * each allocation size; a 1800x1200 ARGB_8888 bitmap costs 8,640,000 bytes, about half of the 16
 * MiB limit.
 */
private val pictureCache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
    override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
}

private val FoundOutline = Color(0xFFFFD259)

@Composable
fun AcademyQuestionImage(
    question: AcademyQuestion,
    enabled: Boolean,
    onAnswer: (String) -> Unit,
    onReady: (Boolean) -> Unit = {},
    fraction: Float = 1f,
    modifier: Modifier = Modifier,
    fillHeight: Boolean = false,
    compact: Boolean = false,
    ordered: Boolean = false,
    onFound: ((Int, Int) -> Unit)? = null,
) {
    // loadPicture receives the application context, so the background load holds no reference to
    // the current screen's context.
    val context = LocalContext.current.applicationContext
    val key = question.body.optString("picture")
    // attempt restarts at 0 for each question and key, and the retry button is the only thing that
    // re-keys produceState for the same picture.
    var attempt by remember(question.id, key) { mutableIntStateOf(0) }
    val result by produceState<Result<Bitmap>?>(
        initialValue = null,
        question.id,
        key,
        attempt,
    ) {
        // Clearing to null first makes a retry show the spinner again instead of the previous
        // failure.
        value = null
        // runCatching turns any load exception into a failed Result, so the panel can tell loading
        // (null) apart from failure.
        value = withContext(Dispatchers.IO) { runCatching { loadPicture(context, key) } }
    }
    val bitmap = result?.getOrNull()
    val hunt = question.type == "findObjects"
    // Parsed once per id and revision; a new revision also resets found, so the indices in found
    // always refer to this list.
    val targets = remember(question.id, question.revision) {
        if (hunt) readTargets(question) else emptyList()
    }
    // A hunt whose targets fail parsing returns an empty list and stays on the placeholder panel
    // for good.
    val targetsReady = !hunt || targets.isNotEmpty()
    // rememberUpdatedState lets the effect call the newest callback without restarting when only
    // the lambda changes.
    val currentOnReady by rememberUpdatedState(onReady)
    LaunchedEffect(question.id, bitmap, targetsReady) {
        currentOnReady(bitmap != null && targetsReady)
    }
    if (bitmap == null || !targetsReady) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Stellar.surfaceHigh)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A non-null result here is either a failed load or a loaded bitmap whose hunt targets
            // are unusable.
            if (result == null) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Stellar.cyan,
                    strokeWidth = 2.dp,
                )
                Text("正在加载图片", color = Stellar.onSurfaceVariant, fontSize = 14.ssp())
            } else {
                Text("图片加载失败", color = Stellar.pink, fontSize = 14.ssp())
                // Retry is hidden when the targets are unusable, because reloading the picture
                // cannot fix them; in that case the failure text shows even though the bitmap may
                // have loaded.
                if (targetsReady) {
                    TextButton(onClick = { attempt += 1 }, content = AcademyQuestionImageLambdas.retryLabel)
                }
            }
        }
        return
    }

    val image = remember(bitmap) { bitmap.asImageBitmap() }
    val currentOnAnswer by rememberUpdatedState(onAnswer)
    var found by remember(question.id, question.revision) { mutableStateOf(setOf<Int>()) }
    // Sent to onAnswer after the last target is found; an out-of-range answerIndex falls back
    // through orEmpty.
    val right = question.choices.getOrNull(question.answerIndex).orEmpty()
    // Remembered so that a shuffled order stays fixed while fraction grows. The diagonal sort key
    // is row plus column; cell 9 (row 1, column 1) ties with cells 2 and 16 at key 2, and because
    // the sort is stable, ties keep index order.
    val pictureOrder = remember(question.id, ordered) {
        if (ordered) {
            // Reveals cells diagonally, starting at the top-left corner.
            (0 until 48).sortedBy { it / 8 + it % 8 }
        } else {
            (0 until 48).shuffled()
        }
    }
    val visibleCells = remember(pictureOrder, fraction) {
        // Truncation means every cell opens only at fraction 1. For example, 0.5 opens 24 cells
        // and 0.99 opens 47.
        val count = (48 * fraction.coerceIn(0f, 1f)).toInt()
        pictureOrder.take(count).mapTo(mutableSetOf()) { it }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // fillHeight is ignored for hunts, so a hunt image always keeps the bitmap's aspect ratio.
        val imageModifier = (if (fillHeight && !hunt) {
            Modifier.fillMaxSize()
        } else {
            Modifier
                .fillMaxWidth()
                .aspectRatio(bitmap.width.toFloat() / bitmap.height)
        })
            .clip(RoundedCornerShape(if (compact) 1.dp else 5.dp))
            .background(if (compact) Color(0xFFE7DED1) else Stellar.surfaceHigh)
            .pointerInput(hunt, enabled, question.id, question.revision, targets, right) {
                if (!hunt || !enabled) return@pointerInput
                detectTapGestures { tap ->
                    val point = Offset(tap.x / size.width, tap.y / size.height)
                    // Where targets overlap, the lowest index wins; if it is already found, the
                    // tap is ignored even when an unfound target also covers that point.
                    val hit = targets.indexOfFirst { target ->
                        target.hitAreas.any { it.contains(point) }
                    }
                    if (hit >= 0 && hit !in found) {
                        found = found + hit
                        onFound?.invoke(found.size, targets.size)
                        // found only grows and repeats are skipped, so this fires once, when the
                        // final target is added.
                        if (found.size == targets.size) currentOnAnswer(right)
                    }
                }
            }
        Box(modifier = imageModifier) {
            Image(
                bitmap = image,
                contentDescription = if (hunt) {
                    "找物图片"
                } else {
                    question.body.optString("caption").ifBlank { "题目配图" }
                },
                modifier = Modifier
                    .matchParentSize()
                    .drawWithContent {
                        drawContent()
                        // The picture is drawn first so that the cover cells sit on top of it;
                        // outside compact mode nothing covers it.
                        if (!compact) return@drawWithContent
                        // Covers the picture with an 8x6 grid; revealed cells stay open.
                        val cellWidth = size.width / 8f
                        val cellHeight = size.height / 6f
                        repeat(48) { cell ->
                            if (cell in visibleCells) return@repeat
                            // Maps an index to its column and row in the 8x6 grid: cell 13 is
                            // column 5, row 1.
                            val x = (cell % 8) * cellWidth
                            val y = (cell / 8) * cellHeight
                            // Each rectangle is one pixel larger than its cell, so it overlaps its
                            // neighbours and fractional cell sizes leave no hairline gaps.
                            drawRect(
                                color = Color(if (ordered) 0xFFFAF5E6 else 0xFFDBD2C7),
                                topLeft = Offset(x, y),
                                size = Size(
                                    cellWidth + 1f,
                                    cellHeight + 1f,
                                ),
                            )
                            if (!ordered) {
                                drawRect(
                                    color = Color(0xFFC0B5A8),
                                    topLeft = Offset(x, y),
                                    size = Size(
                                        cellWidth + 1f,
                                        cellHeight + 1f,
                                    ),
                                    style = Stroke(1.dp.toPx()),
                                )
                            }
                        }
                    },
                contentScale = ContentScale.FillBounds,
            )
            if (hunt) {
                Canvas(modifier = Modifier.matchParentSize()) {
                    for (index in found) {
                        // The outline uses the marker rectangle scaled from fractions to pixels,
                        // even when the hit areas differ from it.
                        val region = targets[index].marker
                        val left = region.left * size.width
                        val top = region.top * size.height
                        val width = region.width * size.width
                        val height = region.height * size.height
                        drawRect(
                            color = FoundOutline.copy(alpha = 0.28f),
                            topLeft = Offset(left, top),
                            size = Size(width, height),
                        )
                        drawRect(
                            color = FoundOutline,
                            topLeft = Offset(left, top),
                            size = Size(width, height),
                            style = Stroke(2.dp.toPx()),
                        )
                    }
                }
            }
        }
        // The built-in counter appears only when the caller does not track progress through
        // onFound; otherwise the caption, if any, is shown.
        if (hunt && onFound == null) {
            Text(
                text = "已找到 ${found.size} / ${targets.size}",
                color = Stellar.cyanSoft,
                fontSize = 14.ssp(),
            )
        } else {
            val caption = question.body.optString("caption").ifBlank { null }
            if (caption != null) {
                Text(caption, color = Stellar.onSurfaceVariant, fontSize = 13.ssp())
            }
        }
    }
}

/**
 * All-or-nothing: fewer than 2 or more than 40 regions, or any malformed region, gives an empty
 * list. hitAreas is matched to regions by index.
 */
private fun readTargets(question: AcademyQuestion): List<HuntTarget> {
    val interaction = question.body.optJSONObject("interaction") ?: return emptyList()
    val regions = interaction.optJSONArray("regions") ?: return emptyList()
    if (regions.length() !in 2..40) return emptyList()
    val hitAreas = interaction.optJSONArray("hitAreas")
    return List(regions.length()) { index ->
        val marker = rectangle(regions.optJSONArray(index) ?: return emptyList())
            ?: return emptyList()
        // Malformed hit areas are skipped one by one, and a target left with none uses its marker
        // as its only hit area.
        val areas = hitAreas?.optJSONArray(index)?.let {
            (0 until it.length()).mapNotNull { area -> it.optJSONArray(area)?.let(::rectangle) }
        }.orEmpty()
        HuntTarget(marker = marker, hitAreas = areas.ifEmpty { listOf(marker) })
    }
}

/**
 * Reads [left, top, width, height] in fractions of the picture. [0.2, 0.3, 0.5, 0.4] becomes
 * Rect(0.2, 0.3, 0.7, 0.7), while [0.8, 0, 0.3, 0.1] is rejected because 0.8 + 0.3 exceeds 1.
 */
private fun rectangle(values: JSONArray): Rect? {
    if (values.length() != 4) return null
    val doubles = List(4) { values.optDouble(it) }
    // optDouble yields NaN for missing or non-numeric entries, which this check rejects.
    if (doubles.any { !it.isFinite() }) return null
    val left = doubles[0]
    val top = doubles[1]
    val width = doubles[2]
    val height = doubles[3]
    if (left < 0.0 || top < 0.0 || width <= 0.0 || height <= 0.0) return null
    if (left + width > 1.0 || top + height > 1.0) return null
    return Rect(left.toFloat(), top.toFloat(), (left + width).toFloat(), (top + height).toFloat())
}

/**
 * Blocking and meant for the IO dispatcher. Any failure throws, and only successful decodes reach
 * the cache, so each retry starts over.
 */
private fun loadPicture(context: Context, key: String): Bitmap {
    pictureCache[key]?.let { return it }
    val remote = AcademyClient.get(context).imageUrl(key)
    val data = if (remote != null) {
        val connection = URL(remote).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            // Redirects are not followed, so a 3xx response fails the status check below.
            connection.instanceFollowRedirects = false
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw java.io.IOException("图片下载失败")
            }
            val buffer = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val bytes = ByteArray(8_192)
                while (true) {
                    val read = input.read(bytes)
                    if (read < 0) break
                    // The limit is checked before writing, so the buffer never holds more than
                    // MaxImageBytes.
                    if (buffer.size() + read > MaxImageBytes) {
                        throw java.io.IOException("图片超过大小限制")
                    }
                    buffer.write(bytes, 0, read)
                }
            }
            buffer.toByteArray()
        } finally {
            // Runs after both success and a thrown exception.
            connection.disconnect()
        }
    } else {
        if (!BundledImageKey.matches(key)) throw java.io.IOException("无可用图片")
        context.assets.open("academy/pictures/$key.png").use { it.readBytes() }
    }
    // Bounds-only decoding reads the dimensions without allocating pixels.
    val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(data, 0, data.size, probe)
    if (probe.outWidth <= 0 || probe.outHeight <= 0) throw java.io.IOException("图片格式无效")
    var sample = 1
    // Doubles the sample size until the longest side fits within 1800 pixels: 4000 pixels needs 4,
    // because 4000 / 2 is 2000.
    while (maxOf(probe.outWidth, probe.outHeight) / sample > 1_800) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    val image = BitmapFactory.decodeByteArray(data, 0, data.size, options)
        ?: throw java.io.IOException("无法读取图片")
    pictureCache.put(key, image)
    return image
}
