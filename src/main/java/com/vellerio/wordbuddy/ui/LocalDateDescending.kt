/*
 * Orders dates newest first by comparing the arguments in swapped order.
 */
package com.vellerio.wordbuddy.ui

import java.time.LocalDate
import kotlin.comparisons.compareValues

private class LocalDateDescending : Comparator<LocalDate> {
    override fun compare(a: LocalDate, b: LocalDate): Int =
        compareValues(b, a)
}
