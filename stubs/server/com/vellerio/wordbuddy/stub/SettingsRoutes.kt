package com.vellerio.wordbuddy.stub

import org.json.JSONObject

/** The update address: the latest release the server knows, and its package. */
object SettingsRoutes : StubRoutes {
    /** The latest release; a test or the start can publish a newer one. */
    @Volatile var latestVersionCode = 1
    @Volatile var latestVersionName = "1.0"
    @Volatile var latestNotes = ""

    override fun install(server: StubServer) {
        server.route("GET", "/app/latest") { _ ->
            JSONObject()
                .put("versionCode", latestVersionCode)
                .put("versionName", latestVersionName)
                .put("notes", latestNotes)
                .put("downloadUrl", "/app/download/$latestVersionCode.apk")
        }
        // The package is a placeholder of plain bytes: nothing here installs it.
        server.route("GET", "/app/download/{file}") { _ ->
            RawReply("application/vnd.android.package-archive", ByteArray(64 * 1024) { (it % 251).toByte() })
        }
    }
}
