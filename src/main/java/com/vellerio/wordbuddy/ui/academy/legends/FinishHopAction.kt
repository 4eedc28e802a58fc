/*
 * Wraps finishHop as a two-Int function object, so callers pass only a column and a die while the
 * catalog and run state stay bound.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.academy.AcademyCampusCatalog

internal class FinishHopAction(
    private val catalog: AcademyCampusCatalog,
    private val runState: MutableState<CampusRun?>,
) : (Int, Int) -> Unit {
    override fun invoke(column: Int, die: Int) {
        finishHop(catalog, runState, column, die)
    }
}
