package com.vellerio.wordbuddy.ui.academy.news

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.invisibleToUser
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.vellerio.wordbuddy.data.academy.CampusScores

/**
 * News starts hidden.
 */
fun createNewsState(): MutableState<Boolean> = mutableStateOf(false)

private fun isNewsVisible(visible: MutableState<Boolean>): Boolean =
    visible.value

private fun setNewsVisible(visible: MutableState<Boolean>, isVisible: Boolean) {
    visible.value = isVisible
}

// Mirrors the parent lifecycle onto the news owner for as long as the effect is active.
fun DisposableEffectScope.newsLifecycleEffect(
    lifecycle: Lifecycle,
    lifecycleOwner: NewsOwner,
    state: MutableState<Boolean>,
): DisposableEffectResult {
    // Event arguments are ignored; each callback rereads the parent's current state.
    val observer = LifecycleEventObserver { _, _ ->
        onNewsLifecycleEvent(lifecycle, lifecycleOwner, state)
    }
    // Adding the observer delivers events up to the parent's current state, so the owner syncs at
    // once.
    lifecycle.addObserver(observer)
    // Stops updates once the effect leaves composition.
    return onDispose { lifecycle.removeObserver(observer) }
}

// While the flag is set, a resumed parent only moves the news owner to STARTED.
fun onNewsLifecycleEvent(
    lifecycle: Lifecycle,
    lifecycleOwner: NewsOwner,
    state: MutableState<Boolean>,
) {
    val parentState = lifecycle.currentState
    // While the flag is true, a RESUMED parent gives the news owner STARTED; any other parent
    // state, such as CREATED, passes through unchanged.
    lifecycleOwner.lifecycle.setCurrentState(
        if (isNewsVisible(state) && parentState == Lifecycle.State.RESUMED) {
            Lifecycle.State.STARTED
        } else {
            parentState
        },
    )
}

fun clearNewsVisible(state: MutableState<Boolean>) {
    setNewsVisible(state, false)
}

/**
 * invisibleToUser is experimental and needs this opt-in.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun hideNewsFromAccessibility(semantics: SemanticsPropertyReceiver) {
    semantics.invisibleToUser()
}

@Composable
fun NewsGameContent(scores: CampusScores, onResult: (Int, Int, Int) -> Unit) {
    NewsGame(scores, onResult)
}

fun dismissNews(state: MutableState<Boolean>) {
    setNewsVisible(state, false)
}

fun showNews(state: MutableState<Boolean>) {
    setNewsVisible(state, true)
}
