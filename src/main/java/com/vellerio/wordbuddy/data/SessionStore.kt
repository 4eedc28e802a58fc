package com.vellerio.wordbuddy.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The signed-in session and the accounts used on this device, kept in the app's preferences. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun load(): UserSession? = prefs.getString("current", null)?.let { runCatching { decode(JSONObject(it)) }.getOrNull() }

    /** Saves [session] as the current one and remembers it for switching accounts. */
    fun save(session: UserSession) {
        val others = rememberedAccounts().filter { it.userId != session.userId }
        val all = listOf(RememberedAccount(session)) + others
        prefs.edit()
            .putString("current", encode(session).toString())
            .putString("remembered", JSONArray(all.map { encode(it.session).put("lastUsedAt", it.lastUsedAt) }).toString())
            .apply()
    }

    fun clear() {
        prefs.edit().remove("current").apply()
    }

    /** Most recently used first. */
    fun rememberedAccounts(): List<RememberedAccount> {
        val arr = runCatching { JSONArray(prefs.getString("remembered", "[]")) }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { RememberedAccount(decode(it), it.optLong("lastUsedAt")) }
        }.sortedByDescending { it.lastUsedAt }
    }

    fun forget(userId: Long) {
        val kept = rememberedAccounts().filter { it.userId != userId }
        prefs.edit().putString("remembered", JSONArray(kept.map { encode(it.session).put("lastUsedAt", it.lastUsedAt) }).toString()).apply()
    }

    private fun encode(s: UserSession) = JSONObject()
        .put("userId", s.userId).put("token", s.token).put("phone", s.phone ?: "")
        .put("nickname", s.nickname ?: "").put("avatarUrl", s.avatarUrl ?: "")

    private fun decode(o: JSONObject) = UserSession(
        userId = o.optLong("userId"),
        token = o.optString("token"),
        phone = o.optString("phone").ifBlank { null },
        nickname = o.optString("nickname").ifBlank { null },
        avatarUrl = o.optString("avatarUrl").ifBlank { null },
    )
}
