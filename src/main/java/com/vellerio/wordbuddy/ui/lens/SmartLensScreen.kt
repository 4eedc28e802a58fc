/*
 * Shows a live camera preview, reads English text from each analysis frame with ML Kit, and pins
 * translations over the matching text regions. The analyzer callback runs on a single-thread
 * executor and turns recognized blocks into LensOverlayBlock values. It uses word sets and
 * timestamps held in atomics to decide when the view has held one scene for STABLE_MS.
 * scheduleTranslate then sends up to eight untranslated texts to WordBuddyApi.translateLens in a
 * coroutine and locks the results once any translation arrives. While locked, frames only check
 * whether the scene changed or the text vanished, and unlockResults resets everything. The
 * overlays and status MutableStates, written from the analyzer thread and the coroutine, drive the
 * composed overlay boxes and status row.
 */
package com.vellerio.wordbuddy.ui.lens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.RectF
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.mlkit.vision.MlKitAnalyzer
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.translateLens
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

/**
 * Jaccard threshold (shared words over all distinct words) that an unlocked frame must reach
 * against the previous frame's words to count as the same scene.
 */
private const val SCENE_SIMILARITY = 0.45f
/**
 * Looser threshold used while results are locked, so pinned translations survive recognition
 * jitter. For example, 2 shared words out of 7 distinct gives 0.286, which keeps the lock but
 * would fail the 0.45 test.
 */
private const val LOCKED_SCENE_SIMILARITY = 0.28f

private val OverlayBg = Color(0xE6121A24)
private val OverlayBorder = Color(0xCC5EEAD4)

/**
 * Milliseconds a scene must stay similar before translation is attempted; the unlocked path also
 * waits this long before clearing on text-free frames.
 */
private const val STABLE_MS = 800L

/**
 * Lowercases the text, turns every character that is not a Unicode letter, digit or whitespace
 * into a space, then collapses whitespace runs. For example, "Exit,  NOW!" becomes "exit now", so
 * OCR punctuation noise does not break key matching.
 */
private fun normalizeLensText(text: String): String =
    text.lowercase()
        .replace(Regex("""[^\p{L}\p{N}\s]"""), " ")
        .trim()
        .replace(Regex("""\s+"""), " ")

/**
 * Builds the distinct normalized words of all block sources. Tokens shorter than two characters
 * are dropped, including the empty token that splitting a blank string yields.
 */
private fun sceneWords(blocks: List<LensOverlayBlock>): Set<String> =
    blocks
        .asSequence()
        .map { normalizeLensText(it.source) }
        .flatMap { it.split(' ') }
        .filter { it.length >= 2 }
        .toSet()

/**
 * Jaccard similarity check: two empty sets count as similar and exactly one empty set does not.
 * Example: {exit, door} against {exit, door, push} gives 2/3 = 0.67, which passes the default
 * 0.45.
 */
private fun sceneSimilar(
    a: Set<String>,
    b: Set<String>,
    threshold: Float = SCENE_SIMILARITY,
): Boolean {
    if (a.isEmpty() && b.isEmpty()) return true
    if (a.isEmpty() || b.isEmpty()) return false
    val inter = a.intersect(b).size
    val union = a.union(b).size
    if (union == 0) return true
    return inter.toFloat() / union >= threshold
}

/**
 * Tries the raw source as key, then its normalized form. A blank value is treated as a miss, and
 * null is returned when neither key has a usable value.
 */
private fun lookupTranslation(
    source: String,
    byExact: Map<String, String?>,
    byNorm: Map<String, String?>,
): String? {
    byExact[source]?.takeIf { it.isNotBlank() }?.let { return it }
    val norm = normalizeLensText(source)
    byNorm[norm]?.takeIf { it.isNotBlank() }?.let { return it }
    return null
}

/**
 * True when the string holds at least two ASCII Latin letters anywhere. "ok" passes, "A1" fails,
 * and accented letters are not counted.
 */
private fun englishish(s: String): Boolean {
    val letters = s.count { it in 'A'..'Z' || it in 'a'..'z' }
    return letters >= 2
}

/**
 * Pre-fills blocks with translations already known from the overlays on screen or the session
 * cache. The lookup order is an exact match on shown overlays, then a normalized match where cache
 * entries win key collisions (the right side of + wins), then an exact cache key. A block with no
 * hit gets a null translation.
 */
private fun attachKnownTranslations(
    translatedCache: AtomicReference<Map<String, String>>,
    overlays: MutableState<List<LensOverlayBlock>>,
    blocks: List<LensOverlayBlock>,
): List<LensOverlayBlock> {
    // Read once, so every block in this call is matched against the same map even if the translate
    // coroutine replaces it meanwhile.
    val cache = translatedCache.get()
    val existingExact = overlays.value.associate { it.source to it.translated }
    val existingNorm = overlays.value.associate { normalizeLensText(it.source) to it.translated }
    val cacheNorm = cache.mapKeys { normalizeLensText(it.key) }
    val byNorm = existingNorm + cacheNorm
    return blocks.map { block ->
        val hit =
            lookupTranslation(block.source, existingExact, byNorm)
                ?: cache[block.source]
        block.copy(translated = hit)
    }
}

/**
 * Returns to unlocked scanning: clears the lock, both word sets and the stability start (0 means
 * no stable run has started), empties the overlays and shows the given message.
 */
private fun unlockResults(
    resultsLocked: AtomicBoolean,
    lastSceneWords: AtomicReference<Set<String>>,
    lockedSceneWords: AtomicReference<Set<String>>,
    lastSeenMs: AtomicLong,
    overlays: MutableState<List<LensOverlayBlock>>,
    status: MutableState<String>,
    message: String,
) {
    resultsLocked.set(false)
    lastSceneWords.set(emptySet())
    lockedSceneWords.set(emptySet())
    lastSeenMs.set(0L)
    overlays.value = emptyList()
    status.value = message
}

/**
 * Starts at most one translation request. If every block already has a translation, it locks
 * immediately without a network call. Otherwise it claims translateBusy and launches the request
 * in the composition scope, which lives only as long as the screen.
 */
private fun scheduleTranslate(
    translateBusy: AtomicBoolean,
    resultsLocked: AtomicBoolean,
    lastTranslateMs: AtomicLong,
    lastSceneWords: AtomicReference<Set<String>>,
    scope: CoroutineScope,
    overlays: MutableState<List<LensOverlayBlock>>,
    status: MutableState<String>,
    translating: MutableState<Boolean>,
    translateJob: MutableState<Job?>,
    api: WordBuddyApi,
    translatedCache: AtomicReference<Map<String, String>>,
    lockedSceneWords: AtomicReference<Set<String>>,
    blocks: List<LensOverlayBlock>,
) {
    // No work when nothing was recognized, a request is already running, or results are locked.
    if (blocks.isEmpty() || translateBusy.get() || resultsLocked.get()) return
    val now = System.currentTimeMillis()
    // Throttle: a new request may start only 700 ms after the previous start, which is recorded
    // just before launch.
    if (now - lastTranslateMs.get() < 700) return
    val missing = blocks
        .filter { it.translated.isNullOrBlank() }
        .take(8)
    // 全部已有译文：直接锁定
    if (missing.isEmpty()) {
        resultsLocked.set(true)
        lastSceneWords.set(sceneWords(blocks))
        overlays.value = blocks
        status.value = "翻译已固定，挪开镜头再扫下一处"
        return
    }
    // compareAndSet closes the gap between the get() check above and this point, since the flag is
    // also reset from the coroutine's finally block.
    if (!translateBusy.compareAndSet(false, true)) return
    lastTranslateMs.set(now)
    translating.value = true
    status.value = ""
    // Any earlier job is cancelled before the handle is replaced, so only the newest request can
    // write results.
    translateJob.value?.cancel()
    translateJob.value = scope.launch {
        try {
            // distinct() sends each repeated text once.
            val map = api.translateLens(missing.map { it.source }.distinct())
            if (map.isNotEmpty()) {
                // Merges the response into the session cache; on a key collision the new value
                // replaces the old one.
                translatedCache.set(translatedCache.get() + map)
            }
            // Per-block resolution order: exact key in the fresh response, then a normalized key
            // match in the response, then a normalized lookup in the whole cache, and finally the
            // translation the block already carried.
            val next = blocks.map { b ->
                val hit =
                    map[b.source]
                        ?: map.entries.firstOrNull { e ->
                            normalizeLensText(e.key) == normalizeLensText(b.source)
                        }?.value
                        ?: translatedCache.get().let { cache ->
                            lookupTranslation(
                                b.source,
                                emptyMap(),
                                cache.mapKeys { normalizeLensText(it.key) },
                            )
                        }
                        ?: b.translated
                b.copy(translated = hit)
            }
            // Any single translation locks the scene. Only translated blocks stay on screen, and
            // the locked path compares later frames with this word set.
            val hasResult = next.any { !it.translated.isNullOrBlank() }
            if (hasResult) {
                resultsLocked.set(true)
                lastSceneWords.set(sceneWords(blocks))
                lockedSceneWords.set(lastSceneWords.get())
                overlays.value = next.filter { !it.translated.isNullOrBlank() }
                status.value = "翻译已固定，挪开镜头再扫下一处"
            } else {
                // Nothing was translated, so the lock stays off. The blocks are stored but draw
                // nothing because blank translations are skipped, and a later stable frame retries
                // after the 700 ms throttle.
                overlays.value = next
                status.value = "未识别到可翻译英文"
            }
        } catch (e: Throwable) {
            // Failures surface as at most the first 40 characters of the message, or an empty
            // status.
            status.value = e.message?.take(40) ?: ""
        } finally {
            // Always clears the spinner and the busy flag, so the next stable frame can schedule
            // again.
            translating.value = false
            translateBusy.set(false)
        }
    }
}

@Composable
fun SmartLensScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val api = remember { WordBuddyApi() }
    val density = LocalDensity.current

    // Permission is read once at first composition and updated afterwards only by the launcher
    // result.
    var hasCamera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val permLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            hasCamera = granted
        }
    // Asks once on first composition. If permission is denied, the screen shows the text fallback
    // instead of the camera.
    LaunchedEffect(Unit) {
        if (!hasCamera) permLauncher.launch(Manifest.permission.CAMERA)
    }

    val status = remember { mutableStateOf("对准英文，轻稳约 1 秒即可") }
    val translating = remember { mutableStateOf(false) }
    val overlays = remember { mutableStateOf<List<LensOverlayBlock>>(emptyList()) }
    // Word set recorded when results lock; the locked path measures scene change against it.
    val lastSceneWords = remember { AtomicReference(emptySet<String>()) }
    // In the unlocked path this holds the previous frame's words, used to test whether the scene
    // is holding steady.
    val lockedSceneWords = remember { AtomicReference(emptySet<String>()) }
    val resultsLocked = remember { AtomicBoolean(false) }
    val translateBusy = remember { AtomicBoolean(false) }
    // Start time of the current stable run; 0 means not started yet.
    val lastSeenMs = remember { AtomicLong(0L) }
    // Time of the last frame that contained text, used as the grace window for text-free frames in
    // both paths.
    val stableSinceMs = remember { AtomicLong(0L) }
    val lastTranslateMs = remember { AtomicLong(0L) }
    val translatedCache = remember { AtomicReference(mapOf<String, String>()) }
    val translateJob = remember { mutableStateOf<Job?>(null) }
    // The analyzer and its ML Kit callback share this one thread, so frames are handled one at a
    // time and never overlap.
    val executor = remember { Executors.newSingleThreadExecutor() }
    val textRecognizer =
        remember {
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        }

    val cameraController =
        remember {
            LifecycleCameraController(context).apply {
                // Only image analysis is enabled; no image or video capture use case is active.
                setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
            }
        }

    // Re-runs when the permission or the lifecycle owner changes. Without permission nothing is
    // bound and disposal has nothing to release.
    DisposableEffect(hasCamera, lifecycleOwner) {
        if (!hasCamera) {
            onDispose { }
        } else {
            cameraController.bindToLifecycle(lifecycleOwner)
            // View-referenced coordinates map the bounding boxes into PreviewView pixels, so the
            // overlay can use box.left and box.top directly as offsets.
            val analyzer =
                MlKitAnalyzer(
                    listOf(textRecognizer),
                    CameraController.COORDINATE_SYSTEM_VIEW_REFERENCED,
                    executor,
                ) { result ->
                    // 结果已锁定：只判断画面是否移开或切换
                    if (resultsLocked.get()) {
                        // Locked path: only the text matters here, so bounding boxes are ignored.
                        val texts =
                            result?.getValue(textRecognizer)?.textBlocks?.mapNotNull { block ->
                                val text = block.text?.replace('\n', ' ')?.trim().orEmpty()
                                if (englishish(text)) text.take(120) else null
                            }.orEmpty()
                        val now = System.currentTimeMillis()
                        if (texts.isEmpty()) {
                            // Unlocks only after 1600 ms without text. Example: with the last text
                            // at t=1000, an empty frame at 2500 keeps the lock and one at 2600
                            // clears it.
                            if (now - stableSinceMs.get() >= 1600L) {
                                unlockResults(
                                    resultsLocked,
                                    lastSceneWords,
                                    lockedSceneWords,
                                    lastSeenMs,
                                    overlays,
                                    status,
                                    "对准英文，轻稳约 1 秒即可",
                                )
                            }
                            return@MlKitAnalyzer
                        }
                        stableSinceMs.set(now)
                        val words = texts
                            .asSequence()
                            .map { normalizeLensText(it) }
                            .flatMap { it.split(' ') }
                            .filter { it.length >= 2 }
                            .toSet()
                        // On a scene change the state is cleared first, then this frame seeds the
                        // stability tracking. The unlocked path therefore counts from now instead
                        // of needing one more frame. Reversing the order would wipe the seed.
                        if (!sceneSimilar(lastSceneWords.get(), words, LOCKED_SCENE_SIMILARITY)) {
                            unlockResults(
                                resultsLocked,
                                lastSceneWords,
                                lockedSceneWords,
                                lastSeenMs,
                                overlays,
                                status,
                                "画面已切换，轻稳约 1 秒…",
                            )
                            lockedSceneWords.set(words)
                            lastSeenMs.set(now)
                        }
                        return@MlKitAnalyzer
                    }
                    // Frames without a recognizer result are skipped and leave all state
                    // unchanged.
                    val visionText =
                        result?.getValue(textRecognizer) ?: run {
                            return@MlKitAnalyzer
                        }
                    val blocks =
                        visionText.textBlocks.mapNotNull { block ->
                            val text = block.text?.replace('\n', ' ')?.trim().orEmpty()
                            val box = block.boundingBox
                            if (!englishish(text) || box == null) return@mapNotNull null
                            // The id combines box position with the text hash. Text is capped at
                            // 120 characters, and at most eight blocks are kept per frame.
                            LensOverlayBlock(
                                "${box.left}_${box.top}_${text.hashCode()}",
                                RectF(box),
                                text.take(120),
                            )
                        }.take(8)

                    val now = System.currentTimeMillis()
                    val words = sceneWords(blocks)
                    val locked = lockedSceneWords.get()
                    val sameScene = sceneSimilar(locked, words)

                    if (blocks.isEmpty()) {
                        // With no previous scene the screen clears at once. Otherwise it waits
                        // STABLE_MS since the last text frame, so brief recognition dropouts do
                        // not wipe overlays.
                        if (locked.isEmpty() || now - stableSinceMs.get() >= STABLE_MS) {
                            lockedSceneWords.set(emptySet())
                            lastSeenMs.set(0L)
                            overlays.value = emptyList()
                            status.value = "对准英文，轻稳约 1 秒即可"
                        }
                        return@MlKitAnalyzer
                    }

                    stableSinceMs.set(now)
                    // A different scene restarts the stability clock from this frame and hides
                    // stale overlays.
                    if (!sameScene) {
                        lockedSceneWords.set(words)
                        lastSeenMs.set(now)
                        overlays.value = emptyList()
                        status.value = ""
                        return@MlKitAnalyzer
                    }

                    // Updates the reference words so the comparison follows gradual drift, while
                    // lastSeenMs keeps the original start. Example: first similar frame at t=0 and
                    // later frames at 300 and 600 wait; the frame at 800 proceeds.
                    lockedSceneWords.set(words)
                    if (lastSeenMs.get() == 0L) lastSeenMs.set(now)
                    val stableEnough = now - lastSeenMs.get() >= STABLE_MS
                    if (!stableEnough) {
                        // Status is blanked while waiting, unless a request is running.
                        if (!translating.value) status.value = ""
                        return@MlKitAnalyzer
                    }

                    // Known translations are attached before scheduling. If all blocks are
                    // covered, scheduleTranslate locks them without calling the API.
                    val display = attachKnownTranslations(translatedCache, overlays, blocks)
                    scheduleTranslate(
                        translateBusy = translateBusy,
                        resultsLocked = resultsLocked,
                        lastTranslateMs = lastTranslateMs,
                        lastSceneWords = lastSceneWords,
                        scope = scope,
                        overlays = overlays,
                        status = status,
                        translating = translating,
                        translateJob = translateJob,
                        api = api,
                        translatedCache = translatedCache,
                        lockedSceneWords = lockedSceneWords,
                        blocks = display,
                    )
                }
            cameraController.setImageAnalysisAnalyzer(executor, analyzer)
            // The analyzer is detached before unbinding and shutting down the executor it runs on.
            // The recognizer is then closed and any pending request cancelled.
            onDispose {
                cameraController.clearImageAnalysisAnalyzer()
                cameraController.unbind()
                executor.shutdown()
                textRecognizer.close()
                translateJob.value?.cancel()
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        if (hasCamera) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    PreviewView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        // FILL_CENTER crops the preview to fill the view; view-referenced analyzer
                        // coordinates follow the same crop.
                        scaleType = PreviewView.ScaleType.FILL_CENTER
                        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                        controller = cameraController
                    }
                },
            )
        } else {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.sdp()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("需要相机权限才能使用智能镜头", color = Color.White, fontSize = 16.ssp())
                Spacer(modifier = Modifier.height(12.sdp()))
                Text("点击授权后对准英文即可", color = Color.White.copy(alpha = 0.7f), fontSize = 13.ssp())
            }
        }

        // 译文：已知即贴；移开镜头再对准读秒
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Pixel bounds of the overlay area, in the same space as the bounding boxes.
            val vw = constraints.maxWidth.toFloat()
            val vh = constraints.maxHeight.toFloat()
            overlays.value.forEach { ov ->
                val trans = ov.translated?.takeIf { it.isNotBlank() } ?: return@forEach
                val left = ov.box.left.coerceIn(0f, vw)
                val top = ov.box.top.coerceIn(0f, vh)
                // Clamps the top-left corner into the view, then widens the box to at least 80 px
                // but never past the right edge, which wins because coerceAtMost runs last.
                // Example: with vw=1080, left=1050 and a box 40 px wide, the width is 80, then 30.
                val width = ov.box.width().coerceAtLeast(80f).coerceAtMost((vw - left))
                Column(
                    modifier = Modifier
                        .offset {
                            IntOffset(left.roundToInt(), top.roundToInt())
                        }
                        .width(with(density) { width.toDp() })
                        .background(OverlayBg, RoundedCornerShape(6.dp))
                        .border(1.dp, OverlayBorder, RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                ) {
                    Text(
                        text = trans,
                        color = Color(0xFFE8FFFB),
                        fontSize = 13.ssp(),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // Drawn after the overlays, so the top bar stays above translated boxes.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 8.sdp(), vertical = 6.sdp()),
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(40.sdp())
                        .background(Color.Black.copy(alpha = 0.45f), CircleShape),
                    content = SmartLensScreenLambdas.BackIcon,
                )
                Text(
                    "智能镜头",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontSize = 17.ssp(),
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(modifier = Modifier.height(8.sdp()))
            // Reads both states here, so this row recomposes when the analyzer or the coroutine
            // changes them.
            RowStatus(status.value, translating.value)
        }
    }
}

@Composable
private fun RowStatus(text: String, busy: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.sdp())
            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(10.sdp()))
            .padding(horizontal = 12.sdp(), vertical = 8.sdp()),
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(16.sdp()),
                color = Stellar.cyan,
                strokeWidth = 2.dp,
            )
        }
        Text(
            text,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = if (busy) 24.sdp() else 0.dp),
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 13.ssp(),
        )
    }
}
