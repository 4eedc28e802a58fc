/*
 * Builds the toolbox page and the per-platform short-video download page. ToolsScreen only routes
 * to the Douyin or Kuaishou page through its callbacks. ShortVideoDownloadScreen pulls the first
 * http(s) link out of the pasted text, runs downloadShortVideo into the app's external movies
 * folder, and then lists that folder again. The list comes from savedVideos, which reads the
 * folder's files oldest first and titles each by its file name, so anything in that folder shows
 * up, whatever put it there.
 */
package com.vellerio.wordbuddy.ui.profile

import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import com.vellerio.wordbuddy.R
import com.vellerio.wordbuddy.data.SavedDouyinVideo
import com.vellerio.wordbuddy.data.WordBuddyApi
import com.vellerio.wordbuddy.data.downloadShortVideo
import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** A link in a pasted share text. */
private val SHARE_LINK = Regex("https?://[A-Za-z0-9./?=&_%-]+")

/** The 工具箱 page: the Douyin and Kuaishou download tools. */
@Composable
fun ToolsScreen(onBack: () -> Unit, onOpenDouyin: () -> Unit, onOpenKuaishou: () -> Unit) {
    // ProfilePage and ProfileCard give this page the same frame and card style as the profile tab.
    ProfilePage("工具箱", onBack) {
        ProfileCard {
            MenuRow("抖音", "粘贴分享链接，保存抖音短视频", onOpenDouyin) { ToolIcon(R.drawable.ic_douyin) }
            MenuRow("快手", "粘贴分享链接，保存快手短视频", onOpenKuaishou) { ToolIcon(R.drawable.ic_kuaishou) }
        }
    }
}

/**
 * A [platform]'s download page: the share text or link pasted from its app, 下载, and the videos
 * saved so far (the files of the app's movies folder).
 */
@Composable
fun ShortVideoDownloadScreen(platform: String, token: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered once per composition. Both the download target and the saved list use this
    // folder.
    val dir = remember { context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!! }
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Read on first composition, and afterwards only after a successful download.
    var saved by remember { mutableStateOf(savedVideos(dir)) }
    ProfilePage("${platform}视频下载", onBack) {
        ProfileCard {
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("粘贴${platform}分享的文字或链接") })
            Row(Modifier.fillMaxWidth().padding(top = sdp(10)), horizontalArrangement = Arrangement.End) {
                PillButton(if (busy) "下载中…" else "下载") {
                    // Takes the first link only, and it ends at the first character outside the
                    // pattern's set, such as Chinese text after the URL.
                    val link = SHARE_LINK.find(text)?.value
                    // Checks run in order: a running download ignores the tap, blank text and text
                    // without a link each get their own toast.
                    when {
                        busy -> Unit
                        text.isBlank() -> toast(context, "请粘贴${platform}分享的文字或链接")
                        link == null -> toast(context, "没有找到分享链接")
                        else -> {
                            // Set before launching, so taps during the download fall into the busy
                            // branch.
                            busy = true
                            scope.launch(Dispatchers.Main) {
                                // Any failure thrown by the download becomes a toast with its
                                // message, or 下载失败 when it has none.
                                runCatching { WordBuddyApi().downloadShortVideo(token, link, dir) }
                                    .onSuccess { saved = savedVideos(dir); toast(context, "已保存：${it.title}") }
                                    .onFailure { toast(context, it.message ?: "下载失败") }
                                // Cleared after success and failure alike.
                                busy = false
                            }
                        }
                    }
                }
            }
        }
        ProfileCard {
            Text("已保存的视频", color = Stellar.onSurface, fontSize = ssp(15), fontWeight = FontWeight.Bold)
            // The empty note and the list cannot both show, because forEach draws nothing for an
            // empty list.
            if (saved.isEmpty()) Text("还没有保存的视频", Modifier.padding(vertical = sdp(10)), color = Stellar.onSurfaceVariant, fontSize = ssp(13))
            saved.forEach { Text(it.title, Modifier.padding(vertical = sdp(10)), color = Stellar.onSurface, fontSize = ssp(14)) }
        }
    }
}

/** The videos in [dir], the oldest first, each titled by its file name. */
private fun savedVideos(dir: File): List<SavedDouyinVideo> =
    dir.listFiles().orEmpty().sortedBy { it.lastModified() }.map { SavedDouyinVideo(it.nameWithoutExtension, Uri.fromFile(it)) }

/**
 * No content description, since the row's title already names the platform.
 */
@Composable
private fun ToolIcon(id: Int) = Image(painterResource(id), null, Modifier.size(sdp(28)))
