/*
 * Runs the short-video tab: a full-screen vertical pager whose pages are clips, each with its own
 * player, plus an ad page after each load that adds to the feed. ShortsScreen keeps two lists in
 * step, the known clips and the feed pages built from them, and updateShortClipFavorite changes a
 * favourite flag in both. Reaching a page near the end of the feed calls loadMore, which allows
 * only one load at a time. Only the settled page is active; that flag drives playback in
 * ShortVideoPage and the watch report it sends when the page stops being active. The favourites
 * grid replaces the tab while open, and on return the feed's favourite marks are refreshed from
 * the server.
 */
package com.vellerio.wordbuddy.ui.shorts

import android.app.Activity
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.vellerio.wordbuddy.ads.DrawFeedController
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.fetchShortsFeed
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How many clips one feed request asks for. */
private const val FEED_PAGE = 10

/** The next clips of the feed: none of [excludeIds], following [afterId] in the server's order. */
internal suspend fun loadMoreClips(
    api: WordBuddyApi,
    tokenState: State<String>,
    excludeIds: List<String>,
    afterId: String?,
): List<ShortClip> = withContext(Dispatchers.IO) {
    // The token is read at call time, so a login made after the screen opened is used by the next
    // load.
    api.fetchShortsFeed(excludeIds, tokenState.value, FEED_PAGE, afterId)
}

/** Drops every clip that would play right after itself, the first compared with [lastVideoId]. */
internal fun withoutConsecutiveDuplicate(lastVideoId: String?, clips: List<ShortClip>): List<ShortClip> {
    // Starts from the clip shown last, so a batch cannot begin with that clip again. For example,
    // last "a" and [a, b, b, c, b] give [b, c, b].
    var previous = lastVideoId
    // previous moves on for kept and dropped clips alike, which is enough because a dropped clip
    // equals previous.
    return clips.filter { clip -> (clip.id != previous).also { previous = clip.id } }
}

/** Sets one clip's favourite flag among the known clips and on every feed page showing it. */
internal fun updateShortClipFavorite(
    clips: MutableState<List<ShortClip>>,
    feed: MutableState<List<ShortFeedItem>>,
    clipId: String,
    favorite: Boolean,
) {
    // Clips with another id keep their instance, and an id that is not in the list changes
    // nothing.
    clips.value = clips.value.map { if (it.id == clipId) it.copy(favorite = favorite) else it }
    // A clip that comes round again has several Video pages, and each of them is updated.
    feed.value = feed.value.map {
        if (it is ShortFeedItem.Video && it.clip.id == clipId) it.copy(clip = it.clip.copy(favorite = favorite)) else it
    }
}

/**
 * The short-video tab: a vertical pager over the feed with one player per page, more clips loaded
 * near the end and a draw ad after each loaded batch; the favourites grid opens in its place.
 */
@Composable
fun ShortsScreen(token: String, onRequireLogin: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val api = remember { WordBuddyApi() }
    // Callbacks and effects read tokenState, so they see the newest token without restarting.
    val tokenState = rememberUpdatedState(token)
    val feed = remember { mutableStateOf(emptyList<ShortFeedItem>()) }
    val clips = remember { mutableStateOf(emptyList<ShortClip>()) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val showFavorites = remember { mutableStateOf(false) }
    // The page count reads the feed on each use, so new pages appear as soon as the feed grows.
    val pager = rememberPagerState { feed.value.size }

    // Hides the system bars while the tab is shown; the result of ShowSystemBarsOnDispose is what
    // runs when the effect leaves.
    DisposableEffect(view) {
        val activity = context as? Activity
        activity?.window?.let { WindowCompat.getInsetsController(it, view).hide(WindowInsetsCompat.Type.systemBars()) }
        ShowSystemBarsOnDispose(activity, view)
    }
    val loadMore = {
        if (!loadingMore.value) {
            // The flag is set before launching, so calls made while a load runs do nothing;
            // loadMoreShorts gets the flag together with both lists.
            loadingMore.value = true
            scope.launch {
                // The size before the load tells whether the load added anything.
                val before = feed.value.size
                runCatching { loadMoreShorts(feed, clips, api, tokenState, loadingMore) }
                    .onFailure { error.value = it.message ?: "加载失败" }
                // An ad is appended only after a load that grew the feed, and it clears the old
                // error. Its key uses the size before the ad is added, so 10 pages give "ad-10".
                // Code in this file only appends to the feed here, so the ad keys here never
                // repeat.
                if (feed.value.size > before) {
                    error.value = null
                    feed.value = feed.value + ShortFeedItem.Ad("ad-${feed.value.size}")
                }
            }
        }
    }
    // snapshotFlow emits only when the page or the size changes. With an empty feed, page 0 is at
    // least -3, which starts the first load. With 11 pages, reaching page 8 loads more.
    LaunchedEffect(pager) {
        snapshotFlow { pager.currentPage to feed.value.size }.collect { (page, size) ->
            if (page >= size - 3) loadMore()
        }
    }

    // Back from the grid, the feed's marks follow the favourites as the grid left them.
    LaunchedEffect(showFavorites.value) {
        // Also runs on first composition, where the empty clip list stops it. It does work only
        // when the grid has closed, a token is set and clips are loaded.
        if (showFavorites.value || clips.value.isEmpty() || tokenState.value.isBlank()) return@LaunchedEffect
        // A failed fetch leaves the marks as they are.
        val favorites = runCatching { withContext(Dispatchers.IO, loadAllFavorites(api, tokenState.value)) }.getOrNull() ?: return@LaunchedEffect
        // Each known clip becomes a favourite exactly when its id is among the fetched favourites.
        clips.value.forEach { clip -> updateShortClipFavorite(clips, feed, clip.id, favorites.any { it.id == clip.id }) }
    }
    if (showFavorites.value) {
        // State remembered above this return, the pager included, stays while the grid is open, so
        // the feed and the page come back unchanged.
        return ShortFavoritesScreen(token, onBack = { showFavorites.value = false }, onRequireLogin = onRequireLogin)
    }
    Box(modifier.fillMaxSize().background(Color.Black)) {
        // Page keys come from Video.key or Ad.adKey and must be distinct for the pager to tell
        // pages apart.
        VerticalPager(
            pager,
            Modifier.fillMaxSize(),
            key = { page ->
                when (val item = feed.value[page]) {
                    is ShortFeedItem.Video -> item.key
                    is ShortFeedItem.Ad -> item.adKey
                }
            },
        ) { page ->
            val active = page == pager.settledPage
            // A page is active only when it is pagerState.settledPage, so a page keeps playing
            // mid-swipe until the pager settles elsewhere.
            when (val item = feed.value[page]) {
                is ShortFeedItem.Video -> ShortVideoPage(
                    item.clip,
                    active,
                    onWatch = { ms, completed -> scope.launch { reportShortWatch(api, tokenState, item, ms, completed) } },
                    onFavorite = { next ->
                        if (tokenState.value.isBlank()) {
                            // Without a token, tapping the heart only asks for a login and the
                            // flag stays unchanged.
                            onRequireLogin()
                        } else {
                            // The flag changes on screen before the server answers;
                            // toggleShortFavorite then gets both lists.
                            updateShortClipFavorite(clips, feed, item.clip.id, next)
                            scope.launch { toggleShortFavorite(item, next, context, api, tokenState.value, clips, feed) }
                        }
                    },
                )
                is ShortFeedItem.Ad -> DrawAdPage(item.adKey, active)
            }
        }
        // Shown only while the feed is empty: the last error if there is one, else the loading
        // text.
        if (feed.value.isEmpty()) {
            Text(
                error.value ?: "加载中…",
                Modifier.align(Alignment.Center),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 14.ssp(),
            )
        }
        Box(Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(8.sdp())) {
            Text(
                "短视频",
                Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 17.ssp(),
                fontWeight = FontWeight.Bold,
            )
            // Opening the favourites grid needs a login.
            IconButton(
                onClick = { if (tokenState.value.isBlank()) onRequireLogin() else showFavorites.value = true },
                modifier = Modifier.align(Alignment.CenterEnd),
            ) {
                Icon(Icons.Outlined.VideoLibrary, "我的收藏", tint = Color.White)
            }
        }
    }
}

/**
 * One clip full screen with its own player, playing while [active]; when the page stops being
 * active or leaves, [onWatch] gets how long it was watched.
 */
@Composable
internal fun ShortVideoPage(
    clip: ShortClip,
    active: Boolean,
    onWatch: (Long, Boolean) -> Unit,
    onFavorite: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // One player per video URL; a new URL builds a new player. prepare() starts buffering at once,
    // so pages composed beside the current one are ready before they become active, and
    // REPEAT_MODE_ONE loops the clip.
    val player = remember(clip.videoUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(clip.videoUrl))
            repeatMode = Player.REPEAT_MODE_ONE
            prepare()
        }
    }
    // Lets the lifecycle observer read the newest active flag without being registered again.
    val activeState = rememberUpdatedState(active)
    DisposableEffect(player, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) player.pause()
            // On resume, only the active page starts again; inactive pages stay paused.
            if (event == Lifecycle.Event.ON_RESUME && activeState.value) player.play()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its result runs when the player or the lifecycle owner changes, and it gets the owner,
        // the observer and the player.
        ShortVideoPlayerDisposableEffect(lifecycleOwner, observer, player)
    }
    // playWhenReady follows active, so leaving the page pauses it and coming back resumes it from
    // the same position.
    LaunchedEffect(player, active) { player.playWhenReady = active }
    val onWatchState = rememberUpdatedState(onWatch)
    // Restarts each time active flips and records the time of the flip.
    // ShortVideoPageDisposableEffect's result runs at the next flip or when the page leaves, and
    // onWatchState gives it the newest callback.
    DisposableEffect(active) { ShortVideoPageDisposableEffect(active, System.currentTimeMillis(), onWatchState) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The TextureView is handed to the player as soon as the view is created.
        AndroidView({ TextureView(it).also(player::setVideoTextureView) }, Modifier.fillMaxSize())
        Text(
            clip.title,
            Modifier.align(Alignment.BottomStart).padding(16.sdp()),
            color = Color.White,
            fontSize = 16.ssp(),
            fontWeight = FontWeight.SemiBold,
        )
        // Sends the opposite of clip.favorite, so the icon changes only once the caller passes
        // back a clip with the new flag.
        Column(
            Modifier.align(Alignment.BottomEnd).padding(16.sdp()).clickable { onFavorite(!clip.favorite) },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                if (clip.favorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                contentDescription = null,
                modifier = Modifier.size(32.sdp()),
                tint = if (clip.favorite) Stellar.pink else Color.White,
            )
            Text(if (clip.favorite) "已收藏" else "收藏", color = Color.White, fontSize = 12.ssp())
        }
    }
}

/** A draw ad between two batches of clips; the ad SDK is told while it is on screen. */
@Composable
private fun DrawAdPage(adKey: String, active: Boolean) {
    // Restarts whenever the key or the active flag changes, and each time tells DrawFeedController
    // the page's current state. DrawAdPageDisposableEffect's result runs on the next restart or
    // when the page leaves.
    DisposableEffect(adKey, active) {
        DrawFeedController.setPageActive(adKey, active)
        DrawAdPageDisposableEffect(adKey)
    }
    // The page itself draws only a label on the surface colour.
    Box(Modifier.fillMaxSize().background(Stellar.surface), contentAlignment = Alignment.Center) {
        Text("广告", color = Stellar.onSurfaceVariant, fontSize = 14.ssp())
    }
}
