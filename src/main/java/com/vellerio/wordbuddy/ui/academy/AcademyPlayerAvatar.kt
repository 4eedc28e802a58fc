/*
 * Shares the signed-in player's avatar with every AcademyPlayerAvatar inside the provided content,
 * through a composition local. WithAcademyPlayerAvatar reads the saved session's avatar URL, and
 * rememberAcademyAvatar downloads and decodes that image. Until the image loads, or if loading
 * fails, the slot holds null and callers draw the bundled drawable.
 */
package com.vellerio.wordbuddy.ui.academy

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.vellerio.wordbuddy.R
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.fetchAvatarBytes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Defaults to null, so an avatar outside WithAcademyPlayerAvatar shows the bundled image.
 */
private val LocalPlayerAvatar = staticCompositionLocalOf<ImageBitmap?> { null }

@Composable
fun WithAcademyPlayerAvatar(
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // The session is read only when context changes, so a later change to the stored avatar URL
    // isn't seen until then.
    val avatarUrl = remember(context) { SessionStore(context).load()?.avatarUrl }
    val avatar = rememberAcademyAvatar(avatarUrl)

    CompositionLocalProvider(
        LocalPlayerAvatar provides avatar,
        content = content,
    )
}

@Composable
fun rememberAcademyAvatar(avatarUrl: String?): ImageBitmap? {
    // When the URL changes, key restarts produceState at null, so an old bitmap never lingers.
    return key(avatarUrl) {
        val bitmap by produceState<ImageBitmap?>(initialValue = null) {
            val url = avatarUrl
            if (url.isNullOrBlank()) return@produceState
            try {
                val bytes = WordBuddyApi().fetchAvatarBytes(url)
                value = withContext(Dispatchers.Default) {
                    // decodeByteArray returns null for unreadable bytes, which keeps the fallback.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so the load stops when the key changes or the avatar leaves
                // composition, rather than being swallowed below.
                throw cancelled
            } catch (_: Exception) {
                // Fallback to the bundled avatar below.
            }
        }

        bitmap
    }
}

@Composable
fun AcademyPlayerAvatar(
    modifier: Modifier,
) {
    val avatar = LocalPlayerAvatar.current

    if (avatar == null) {
        Image(
            painter = painterResource(R.drawable.academy_news_player),
            contentDescription = null,
            modifier = modifier,
        )
    } else {
        Image(
            bitmap = avatar,
            contentDescription = null,
            modifier = modifier.clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    }
}
