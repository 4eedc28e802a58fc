package com.vellerio.wordbuddy.data

import android.app.Application

/** The mnemonic pictures that ship with the app, in assets/mnemonic/<word>.png. */
object MnemonicCatalog {
    /** The bundled picture of [text], or null when none ships. */
    fun bytesFor(app: Application, text: String): ByteArray? =
        runCatching { app.assets.open("mnemonic/${text.trim().lowercase()}.png").use { it.readBytes() } }.getOrNull()
}
