/*
 * Bundles a tile, a catalog, a coroutine scope, the scores and the busy, error and run states, so
 * that a caller supplies only the chosen CampusPromotionGift.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.academy.AcademyCampusCatalog
import com.vellerio.wordbuddy.data.academy.AcademyCampusTile
import com.vellerio.wordbuddy.data.academy.CampusScores
import kotlinx.coroutines.CoroutineScope

internal class PromoteAction(
    private val tile: AcademyCampusTile,
    private val catalog: AcademyCampusCatalog,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val scores: CampusScores,
    private val runState: MutableState<CampusRun?>,
) : (CampusPromotionGift) -> Unit {
    /**
     * Every call hands the same bound values to promote, plus the gift; the scope is passed
     * through unchanged.
     */
    override fun invoke(gift: CampusPromotionGift) {
        promote(tile, catalog, scope, busyState, errorState, scores, runState, gift)
    }
}
