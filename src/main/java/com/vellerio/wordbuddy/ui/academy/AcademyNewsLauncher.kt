/*
 * Builds a callback that opens the news activity while pinning the host activity to its current
 * portrait or landscape orientation, then restores the earlier orientation request after the user
 * comes back. The returned lambda saves the current request and applies the lock. The result
 * callback marks the return and calls onReturnHome only on RESULT_OK. A LaunchedEffect then waits
 * for the activity to resume and settle before undoing the lock. The state is kept with
 * rememberSaveable so it survives recreation, and a DisposableEffect puts the request back if the
 * composable is disposed outside a configuration change.
 */
package com.vellerio.wordbuddy.ui.academy

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.vellerio.wordbuddy.ads.findActivity
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun rememberAcademyNewsLauncher(
    onReturnHome: () -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val activity = context.findActivity()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Non-null only while a lock is in place; it holds the request that must be put back.
    var previousOrientationRequest by rememberSaveable { mutableStateOf<Int?>(null) }
    var orientationBeforeNews by rememberSaveable { mutableIntStateOf(Configuration.ORIENTATION_UNDEFINED) }
    var returnedFromNews by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        returnedFromNews = true
        if (result.resultCode == Activity.RESULT_OK) {
            onReturnHome()
        }
    }

    // Keyed on returnedFromNews, so it runs again when the result callback sets the flag to true.
    LaunchedEffect(returnedFromNews, activity) {
        val originalRequest = previousOrientationRequest
        if (!returnedFromNews || activity == null || originalRequest == null) return@LaunchedEffect

        lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
        // Wait until the window has focus again in the orientation used before opening the news screen.
        withTimeoutOrNull(1_200L) {
            while (
                !activity.hasWindowFocus() ||
                activity.resources.configuration.orientation != orientationBeforeNews
            ) {
                // At 16 ms per check, the 1,200 ms limit allows about 75 checks. When the limit is
                // reached, the original request is restored anyway.
                delay(16L)
            }
        }
        activity.requestedOrientation = originalRequest
        previousOrientationRequest = null
        returnedFromNews = false
    }

    DisposableEffect(activity) {
        onDispose {
            // Skipped during rotation or recreation, because the saved state carries the lock into
            // the new instance.
            if (activity?.isChangingConfigurations == false) {
                previousOrientationRequest?.let { activity.requestedOrientation = it }
            }
        }
    }

    return {
        // While a lock is held, further taps are ignored, so the saved request is not overwritten
        // with the locked value.
        if (previousOrientationRequest == null) {
            if (activity != null) {
                orientationBeforeNews = activity.resources.configuration.orientation
                when (orientationBeforeNews) {
                    Configuration.ORIENTATION_PORTRAIT ->
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                    Configuration.ORIENTATION_LANDSCAPE ->
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                    else -> null
                }?.let { targetOrientation ->
                    previousOrientationRequest = activity.requestedOrientation
                    activity.requestedOrientation = targetOrientation
                }
            }
            // Clears a leftover flag so the restore effect cannot run before this launch returns.
            returnedFromNews = false
            launcher.launch(Intent(context, AcademyNewsActivity::class.java))
        }
    }
}
