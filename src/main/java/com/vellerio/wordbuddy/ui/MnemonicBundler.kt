package com.vellerio.wordbuddy.ui

import android.app.Application

import com.vellerio.wordbuddy.data.LookupResult
import com.vellerio.wordbuddy.data.MnemonicCatalog

/** Reads the bundled mnemonic bytes for a lookup result. */
internal class MnemonicBundler(
    private val app: Application,
    private val result: LookupResult,
) {
    /**
     * Bytes are looked up by the entry's text, not its id, and may be null.
     */
    fun bundle(): ByteArray? = MnemonicCatalog.bytesFor(app, result.entry.text)
}
