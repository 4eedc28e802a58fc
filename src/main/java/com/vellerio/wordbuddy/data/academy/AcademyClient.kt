package com.vellerio.wordbuddy.data.academy

import android.util.AtomicFile
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Only a missing file maps to null; other IOExceptions propagate.
 */
internal fun AtomicFile.readOrNull(): ByteArray? = try { readFully() } catch (_: FileNotFoundException) { null }

internal fun AtomicFile.replace(bytes: ByteArray) {
  val output = startWrite()
  try {
    output.write(bytes)
    finishWrite(output)
  } catch (error: IOException) {
    // Drops the partial write, keeping the previous contents.
    failWrite(output)
    throw error
  }
}
