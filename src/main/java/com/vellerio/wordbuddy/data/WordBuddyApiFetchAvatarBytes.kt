/*
 * Downloads avatar bytes, resolving relative paths against baseUrl and appending a cache-busting
 * timestamp; a non-2xx status or an empty body raises an error, and the connection is disconnected
 * in every case.
 */
package com.vellerio.wordbuddy.data

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WordBuddyApi.fetchAvatarBytes(avatarUrl: String): ByteArray =
  withContext(Dispatchers.IO) {
    // Any existing query is dropped, so a relative "/a.png?v=2" becomes baseUrl without trailing
    // slashes plus "/a.png?t=" and the current millis.
    val requestUrl = avatarUrl.substringBefore('?').let { raw ->
      // Timestamp query parameter defeats cached copies of the avatar
      val bust = System.currentTimeMillis()
      if (raw.startsWith("http")) {
        raw
      } else {
        baseUrl.trimEnd('/') + raw
      }.let { url -> "$url?t=$bust" }
    }

    val con = URI(requestUrl).toURL().openConnection() as HttpURLConnection
    try {
      con.connectTimeout = 8_000
      con.readTimeout = 15_000
      con.instanceFollowRedirects = true

      val status = con.responseCode
      // On failure the error stream is still read and closed, though the status check then
      // discards its bytes.
      val stream = if (status in 200..299) con.inputStream else con.errorStream
      val bytes = stream?.use { it.readBytes() } ?: byteArrayOf()
      if (status !in 200..299 || bytes.isEmpty()) {
        error("头像加载失败")
      }
      bytes
    } finally {
      con.disconnect()
    }
  }
