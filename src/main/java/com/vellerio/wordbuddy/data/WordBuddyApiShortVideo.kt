package com.vellerio.wordbuddy.data

import android.net.Uri
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Has the server resolve a Douyin or Kuaishou share [link] to the video's title and file, downloads
 * the file into [dir] under the title, and returns it as saved.
 */
internal suspend fun WordBuddyApi.downloadShortVideo(token: String, link: String, dir: File): SavedDouyinVideo = withContext(Dispatchers.IO) {
    val json = request("POST", "/tools/short-video/resolve", token, JSONObject().put("url", link))
    val title = json.getString("title")
    val file = File(dir, title.replace('/', ' ') + ".mp4")
    file.writeBytes(URI(json.getString("videoUrl")).toURL().readBytes())
    SavedDouyinVideo(title, Uri.fromFile(file))
}
