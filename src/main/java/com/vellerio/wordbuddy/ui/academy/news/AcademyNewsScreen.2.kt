package com.vellerio.wordbuddy.ui.academy.news

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.vellerio.wordbuddy.data.academy.CampusScores
import com.vellerio.wordbuddy.ui.academy.legends.CampusMenu
import com.vellerio.wordbuddy.ui.academy.legends.CampusRanking

@Composable
fun AcademyNewsScreen(
    onOpenCampus: (Int, Int, Int) -> Unit,
    onReturnHome: () -> Unit,
) {

    val context = LocalContext.current
    val scores = remember(context) { CampusScores.get(context) }
    var isNewsShowing by rememberSaveable { mutableStateOf(false) }
    val parentLifecycleOwner = LocalLifecycleOwner.current
    val parentLifecycle = parentLifecycleOwner.lifecycle

    val newsLifecycleOwner =
        remember(parentLifecycle) { NewsLifecycleOwner() }

    // Keyed on isNewsShowing so toggling the ranking re-adds the observer, which is immediately
    // brought up to the parent's current state and re-applies the rule.
    DisposableEffect(parentLifecycle, newsLifecycleOwner, isNewsShowing) {
        // Mirrors the parent lifecycle, holding the covered content below RESUMED while the ranking is shown.
        val observer = LifecycleEventObserver { _, _ ->
            val parentState = parentLifecycle.currentState
            // For example, parent RESUMED with the ranking shown gives STARTED; parent CREATED
            // gives CREATED either way. The rule only ever caps the state, never raises it above
            // the parent.
            newsLifecycleOwner.lifecycle.currentState =
                if (isNewsShowing && parentState.isAtLeast(Lifecycle.State.RESUMED)) Lifecycle.State.STARTED else parentState
        }
        parentLifecycle.addObserver(observer)
        onDispose { parentLifecycle.removeObserver(observer) }
    }

    // Back closes the ranking only while it is shown.
    BackHandler(isNewsShowing) {
        isNewsShowing = false
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .let { if (isNewsShowing) it.clearAndSetSemantics { } else it }
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Lifecycle-aware code inside NewsContent sees this capped owner rather than the
            // parent.
            CompositionLocalProvider(LocalLifecycleOwner provides newsLifecycleOwner) {
                NewsContent(scores, onOpenCampus)
            }
        }
        if (isNewsShowing) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { },
                contentAlignment = Alignment.TopStart,
            ) {
                CampusRanking(scores = scores) { isNewsShowing = false }
            }
        } else {
            CampusMenu(
                modifier = Modifier.align(Alignment.TopEnd),
                onReturnHome = onReturnHome,
                onOpenRanking = { isNewsShowing = true },
                topSecondLabel = "返回首页",
            )
        }
    }
}

private class NewsLifecycleOwner : LifecycleOwner {
    override val lifecycle: LifecycleRegistry = LifecycleRegistry(this)
}
