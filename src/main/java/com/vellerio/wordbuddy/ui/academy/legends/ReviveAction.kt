/*
 * Captures the activity, the tile, a coroutine scope and the busy, run and error states in a
 * no-argument function object that calls revive.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.vellerio.wordbuddy.data.academy.AcademyCampusTile
import kotlinx.coroutines.CoroutineScope

internal class ReviveAction(
    private val activity: Activity,
    private val tile: AcademyCampusTile,
    private val busyState: MutableState<Boolean>,
    private val runState: MutableState<CampusRun?>,
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
) : () -> Unit {
    /**
     * The object keeps the Activity reachable for as long as the object itself lives.
     */
    override fun invoke() {
        revive(activity, tile, busyState, runState, errorState, scope)
    }
}
