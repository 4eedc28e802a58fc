/*
 * Academy failure as an IOException, carrying an HTTP status or 0.
 */
package com.vellerio.wordbuddy.data.academy

import java.io.IOException

internal class AcademyException(message: String, val status: Int = 0, cause: Throwable? = null) : IOException(message, cause)
