package com.vellerio.wordbuddy.data.academy

import android.util.AtomicFile
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * The academy credential kept in [dir]: the token and, for a signed-in account, the phone's
 * SHA-256 digest. An unreadable file reads as no credential.
 */
internal class AcademySessionStore(dir: File) {
    private val file = AtomicFile(File(dir, "lifeacademy-session-v1.json"))

    fun read(): AcademyCredential? = try {
        file.readOrNull()?.decodeToString()?.let(::JSONObject)?.let { json ->
            json.stringOrNull("token")?.let { AcademyCredential(it, json.stringOrNull("account")) }
        }
    } catch (_: JSONException) {
        null
    }

    fun write(credential: AcademyCredential) {
        file.replace(JSONObject().put("token", credential.token).put("account", credential.account).toString().toByteArray())
    }
}
