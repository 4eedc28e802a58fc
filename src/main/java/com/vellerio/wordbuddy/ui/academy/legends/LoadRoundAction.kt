/*
 * Binds a tile, a catalog and the run and error states into a no-argument function object that
 * calls loadRound with them.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.academy.AcademyCampusCatalog
import com.vellerio.wordbuddy.data.academy.AcademyCampusTile

internal class LoadRoundAction(
    private val tile: AcademyCampusTile,
    private val catalog: AcademyCampusCatalog,
    private val runState: MutableState<CampusRun?>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    /**
     * Each call runs loadRound again with the same bound tile, catalog and states.
     */
    override fun invoke() {
        loadRound(tile, catalog, runState, errorState)
    }
}
