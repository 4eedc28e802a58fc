/*
 * Binds the same four values as LoadRoundAction and calls loadRound the same way, so a retry
 * reloads exactly as the first load does.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.academy.AcademyCampusCatalog
import com.vellerio.wordbuddy.data.academy.AcademyCampusTile

internal class RetryLoadRoundAction(
    private val tile: AcademyCampusTile,
    private val catalog: AcademyCampusCatalog,
    private val runState: MutableState<CampusRun?>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    /**
     * No retry count or back-off is kept here; each call is one plain reload.
     */
    override fun invoke() {
        loadRound(tile, catalog, runState, errorState)
    }
}
