/*
 * Shows the signed-in user's favourite clips in a three-column grid, where one can be played full
 * screen or one or several can be unfavourited. ShortFavoritesScreen owns all the state: the
 * loaded list, the selected ids, the ids with a request in flight, a first-load flag and the clip
 * being played. Cards and the header read that state and send events back. Unfavouriting goes
 * through unfavoriteIds, which marks the ids as removing, asks the server one id at a time and
 * then drops only the confirmed ones. While a clip plays, the player replaces the grid, and
 * closing the player reloads the whole list.
 */
package com.vellerio.wordbuddy.ui.shorts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.setShortFavorite
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import com.vellerio.wordbuddy.ui.lookup.stellarScreenBackground
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A favourite's preview: its cover image, else the video's first frame. */
internal suspend fun loadPreviewFrame(coverUrl: String, videoUrl: String): Bitmap? = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher and tries the cover first. A cover that fails to open, or that
    // BitmapFactory cannot decode (null), falls through to the video frame.
    runCatching { URI(coverUrl).toURL().openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
        ?: runCatching {
            // The retriever is released in finally, so a failing setDataSource or frame grab does
            // not leave it open; runCatching turns those failures into null.
            val retriever = MediaMetadataRetriever()
            try {
                // The empty map sends no extra request headers for the remote video.
                retriever.setDataSource(videoUrl, emptyMap())
                // Time 0 asks for a frame at the start. This frame may itself be null, and then
                // the whole function returns null.
                retriever.getFrameAtTime(0)
            } finally {
                retriever.release()
            }
        }.getOrNull()
}

/** Unfavourites [ids]; the ones the server confirms leave the grid and the selection. */
internal fun unfavoriteIds(
    authToken: String,
    onRequireLogin: () -> Unit,
    scope: CoroutineScope,
    removing: MutableState<Set<String>>,
    context: Context,
    api: WordBuddyApi,
    itemsState: MutableState<List<ShortClip>>,
    selected: MutableState<Set<String>>,
    ids: List<String>,
) {
    // A blank token sends the user to log in and starts no request, so no card is marked as
    // removing.
    if (authToken.isBlank()) return onRequireLogin()
    // Marking the ids before the launch lets their cards swap the heart for a spinner at once.
    removing.value = removing.value + ids
    scope.launch {
        // Ids are sent one after another, not in parallel. An id counts as removed only when the
        // call returns false; an exception gives null and keeps the clip.
        val removed = ids.filter { id ->
            runCatching { withContext(Dispatchers.IO) { api.setShortFavorite(false, id, authToken) } }.getOrNull() == false
        }.toSet()
        // The confirmed ids are taken out of the current list rather than a copy from before the
        // requests, so changes made meanwhile are kept.
        itemsState.value = itemsState.value.filterNot { it.id in removed }
        selected.value = selected.value - removed
        // Every requested id stops showing as removing, whether or not the server confirmed it.
        removing.value = removing.value - ids.toSet()
        // Compares counts, so ids must hold no duplicates; the caller passes a set turned into a
        // list. One toast covers any number of failures: for example, 3 requested and 2 confirmed
        // still gives a single toast.
        if (removed.size < ids.size) Toast.makeText(context, "取消收藏失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}

/**
 * The user's favourite clips in a grid: select some to unfavourite together, unfavourite one, or
 * play one full screen.
 */
@Composable
internal fun ShortFavoritesScreen(token: String, onBack: () -> Unit, onRequireLogin: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { WordBuddyApi() }
    val itemsState = remember { mutableStateOf(emptyList<ShortClip>()) }
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val removing = remember { mutableStateOf(emptySet<String>()) }
    val loading = remember { mutableStateOf(true) }
    val playing = remember { mutableStateOf<ShortClip?>(null) }
    // Loaded again after the player closes, which may have changed a favourite.
    LaunchedEffect(token, playing.value) {
        // Nothing loads while a clip plays. When playing turns back to null the effect restarts
        // and reloads, and a changed token also reloads.
        if (playing.value != null) return@LaunchedEffect
        // loadAllFavorites supplies the block that runs on IO; a success replaces the whole list.
        runCatching { withContext(Dispatchers.IO, loadAllFavorites(api, token)) }
            .onSuccess { itemsState.value = it }
            .onFailure { if (it !is CancellationException) Toast.makeText(context, it.message ?: "加载失败", Toast.LENGTH_SHORT).show() }
        // Set after either success or failure, so the empty text switches from loading to the
        // empty message; later reloads never set it back to true.
        loading.value = false
    }

    val clip = playing.value
    // The player takes the grid's place and gets this screen's scope, so watch and favourite calls
    // it starts can finish after it closes.
    if (clip != null) return FavoriteClipPlayer(clip, token, api, scope, onClose = { playing.value = null })
    Column(
        Modifier.fillMaxSize().stellarScreenBackground().windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Box(Modifier.fillMaxWidth().padding(8.sdp())) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.Outlined.ArrowBackIosNew, "返回", tint = Stellar.onSurface)
            }
            Text(
                "我的收藏",
                Modifier.align(Alignment.Center),
                color = Stellar.cyanSoft,
                fontSize = 18.ssp(),
                fontWeight = FontWeight.Bold,
            )
            // The bulk action appears only when at least one card is selected, and it shows how
            // many are selected.
            if (selected.value.isNotEmpty()) {
                Text(
                    "取消收藏（${selected.value.size}）",
                    Modifier.align(Alignment.CenterEnd).clickable {
                        // The selection is copied at click time; ids leave the selection only
                        // after the server confirms them.
                        unfavoriteIds(token, onRequireLogin, scope, removing, context, api, itemsState, selected, selected.value.toList())
                    }.padding(8.sdp()),
                    color = Stellar.pink,
                    fontSize = 14.ssp(),
                )
            }
        }
        val items = itemsState.value
        // The text sits above the grid, which is still composed with no cells.
        if (items.isEmpty()) {
            Text(
                if (loading.value) "加载中…" else "还没有收藏的视频",
                Modifier.fillMaxWidth().padding(24.sdp()),
                color = Stellar.onSurfaceVariant,
                fontSize = 14.ssp(),
            )
        }
        LazyVerticalGrid(
            GridCells.Fixed(3),
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(8.sdp()),
            verticalArrangement = Arrangement.spacedBy(6.sdp()),
            horizontalArrangement = Arrangement.spacedBy(6.sdp()),
        ) {
            // ItemKeyAt gives each cell its key from the clip ids, and NullContentType gives every
            // cell the same content type.
            items(
                count = items.size,
                key = ItemKeyAt({ it.id }, items),
                contentType = ItemContentTypeAt(NullContentType, items),
            ) {
                // FavoriteItemContent builds the cell for an index from the shared states; the
                // result is called with this grid item scope and the index.
                FavoriteItemContent(
                    items, { playing.value = it }, token, onRequireLogin, scope, api, context, removing, selected, itemsState,
                )(this, it)
            }
        }
    }
}

/** One grid cell: the preview, the title, a select mark, and the heart that unfavourites it. */
@Composable
internal fun FavoriteCard(
    clip: ShortClip,
    isRemoving: Boolean,
    isSelected: Boolean,
    onToggleSelected: () -> Unit,
    onPlay: () -> Unit,
    onUnfavorite: () -> Unit,
) {
    // Starts as null and loads once per clip id on IO, so a card given another clip loads again
    // and shows only the background until then.
    val preview by produceState<Bitmap?>(null, clip.id) { value = withContext(Dispatchers.IO, loadPreviewBitmap(clip)) }
    Box(
        Modifier.aspectRatio(9f / 16f).clip(RoundedCornerShape(8.sdp())).background(Stellar.surfaceHigh)
            .clickable(onClick = onPlay),
    ) {
        // Crop fills the 9:16 card whatever the shape of the frame.
        preview?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        Text(
            clip.title,
            Modifier.align(Alignment.BottomStart).padding(6.sdp()),
            color = Color.White,
            fontSize = 12.ssp(),
            maxLines = 2,
        )
        // The select mark has its own click, so tapping it toggles selection instead of starting
        // playback.
        Icon(
            if (isSelected) Icons.Filled.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
            if (isSelected) "已选" else "选择",
            Modifier.align(Alignment.TopStart).padding(4.sdp()).size(22.sdp()).clickable(onClick = onToggleSelected),
            tint = if (isSelected) Stellar.cyan else Color.White,
        )
        // While a request for this clip is in flight, a spinner replaces the heart, so the heart
        // cannot be tapped again.
        if (isRemoving) {
            CircularProgressIndicator(Modifier.align(Alignment.Center).size(20.sdp()), color = Stellar.cyan)
        } else {
            Icon(
                Icons.Filled.Favorite,
                "取消收藏",
                Modifier.align(Alignment.TopEnd).padding(4.sdp()).size(22.sdp()).clickable(onClick = onUnfavorite),
                tint = Stellar.pink,
            )
        }
    }
}

/** One favourite full screen; [scope] outlives it, so leaving still reports the watch. */
@Composable
private fun FavoriteClipPlayer(
    clip: ShortClip,
    token: String,
    api: WordBuddyApi,
    scope: CoroutineScope,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Holds a local copy of the clip, reset when another clip id comes in, so the heart updates as
    // soon as it is tapped.
    val current = remember(clip.id) { mutableStateOf(clip) }
    Box(Modifier.fillMaxSize()) {
        // Always active, since this is the only page shown.
        ShortVideoPage(
            current.value,
            active = true,
            onWatch = { ms, completed ->
                scope.launch(Dispatchers.IO) { reportFavoriteClipWatch(api, token, ms, completed, current) }
            },
            onFavorite = { next ->
                current.value = current.value.copy(favorite = next)
                scope.launch { toggleFavoriteClip(api, token, next, context, current) }
            },
        )
        // Closing only clears the played clip, which restarts the list reload in
        // ShortFavoritesScreen.
        IconButton(onClick = onClose, modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars).padding(8.sdp())) {
            Icon(Icons.Outlined.ArrowBackIosNew, "返回", tint = Color.White)
        }
    }
}
