package com.vellerio.wordbuddy.data

import android.util.Base64
import org.json.JSONObject

/**
 * Upload a JPEG avatar to the server. The bytes are sent as Base64 inside a small
 * JSON body. Returns the avatar URL the server reports; throws if it is blank.
 */
internal suspend fun WordBuddyApi.uploadAvatar(jpegBytes: ByteArray, token: String): String {
    // NO_WRAP keeps line breaks out of the Base64 text.
    val b64 = Base64.encodeToString(jpegBytes, Base64.NO_WRAP)
    val r = request("POST", "/me/avatar", token, JSONObject().put("imageBase64", b64))
    // optString turns a missing avatarUrl into an empty string, so that case throws too.
    return r.optString("avatarUrl").ifBlank { throw IllegalStateException("上传失败") }
}
