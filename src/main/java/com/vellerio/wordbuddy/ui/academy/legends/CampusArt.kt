/*
 * Reads a JSON geometry description from the app's assets once, at construction, and exposes its
 * face height and a name-to-sprite table. PNG images are decoded only when first asked for by
 * name, then kept in a map so later requests for that name return the same bitmap.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.json.JSONObject

/** Campus tile art and sprite geometry loaded from the app's assets. */
class CampusArt(private val context: Context) {
    val sprites: Map<String, CampusSprite>
    val faceHeight: Float
    /**
     * Holds each decoded bitmap under the exact name it was requested with, so a given name is
     * decoded at most once.
     */
    private val images = mutableMapOf<String, ImageBitmap>()

    init {
        val geometry = context.assets.open("academy/campus/tiles/geometry.json")
            .bufferedReader(Charsets.UTF_8)
            .use { JSONObject(it.readText()) }
        faceHeight = geometry.getDouble("faceHeight").toFloat()
        val regions = geometry.getJSONObject("sprites")
        // Every entry under sprites must carry all five numeric fields; a missing one makes
        // getDouble throw JSONException, and construction fails.
        sprites = regions.keys().asSequence().associateWith { name ->
            regions.getJSONObject(name).let { region ->
                CampusSprite(
                    left = region.getDouble("left").toFloat(),
                    top = region.getDouble("top").toFloat(),
                    width = region.getDouble("width").toFloat(),
                    height = region.getDouble("height").toFloat(),
                    faceWidth = region.getDouble("faceWidth").toFloat(),
                )
            }
        }
    }

    /**
     * A missing file makes open throw, and an undecodable one makes requireNotNull throw; in both
     * cases nothing is stored, so a later call tries again.
     */
    fun image(name: String): ImageBitmap = images.getOrPut(name) {
        context.assets.open("academy/campus/$name.png")
            .use { requireNotNull(BitmapFactory.decodeStream(it)).asImageBitmap() }
    }
}
