package com.vellerio.wordbuddy.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * The app's server: JSON over HTTP with a bearer token. Each call lives in its own file as an
 * extension; this class holds the transport and the parsers that several calls share.
 */
class WordBuddyApi(val baseUrl: String = serverBaseUrl()) {

    /** A failed call: [message] is the server's own text when it sent one. */
    class ApiException(val status: Int, message: String) : IOException(message)

    data class BindInviteResult(val message: String, val inviterName: String?, val totalPoints: Int)

    data class InviteInfo(val inviteCode: String, val invitedCount: Int, val boundInviterName: String?)

    /** Sends one request and returns the response body; throws [ApiException] on a non-2xx status. */
    fun request(
        method: String,
        path: String,
        token: String?,
        body: JSONObject? = null,
        timeoutMs: Int = 15_000,
    ): JSONObject {
        val con = URI(baseUrl.trimEnd('/') + path).toURL().openConnection() as HttpURLConnection
        try {
            con.connectTimeout = timeoutMs
            con.readTimeout = timeoutMs
            if (method == "PATCH") {
                con.requestMethod = "POST"
                con.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            } else {
                con.requestMethod = method
            }
            con.setRequestProperty("Accept", "application/json")
            if (!token.isNullOrBlank()) con.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
            }
            val status = con.responseCode
            val stream = if (status in 200..299) con.inputStream else con.errorStream
            val text = stream?.use { String(it.readBytes(), StandardCharsets.UTF_8) }.orEmpty()
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse { JSONObject() }
            if (status !in 200..299) {
                val message = json.optString("message").ifBlank { json.optString("error") }
                throw ApiException(status, message.ifBlank { "请求失败（$status）" })
            }
            return json
        } finally {
            con.disconnect()
        }
    }

    /** URL-encodes one query or path value. */
    fun enc(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    companion object {
        /** The system property that points every server address of the app at one host. */
        const val SERVER_PROPERTY = "wordbuddy.server"

        fun serverBaseUrl(): String = System.getProperty(SERVER_PROPERTY) ?: "http://localhost:8790"
    }
}

/** The signed-in user from a login or profile response; [root] may carry the token's user fields too. */
internal fun parseUserSession(token: String, root: JSONObject, user: JSONObject): UserSession = UserSession(
    userId = user.optLong("id", root.optLong("userId")),
    token = token,
    phone = user.optString("phone").ifBlank { null },
    nickname = user.optString("nickname").ifBlank { null },
    avatarUrl = user.optString("avatarUrl").ifBlank { null },
)

/** A missing object means no points and no streak yet. */
internal fun parseCheckIn(obj: JSONObject?): CheckInState {
    if (obj == null) return CheckInState()
    val dates = obj.optJSONArray("checkedDates")
    return CheckInState(
        totalPoints = obj.optInt("totalPoints"),
        streakDays = obj.optInt("streakDays"),
        lastCheckInDate = obj.optString("lastCheckInDate").ifBlank { null },
        checkedDates = if (dates == null) emptyList() else (0 until dates.length()).map { dates.optString(it) },
    )
}
