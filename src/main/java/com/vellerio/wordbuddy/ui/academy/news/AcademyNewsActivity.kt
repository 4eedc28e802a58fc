/*
 * Shows the academy news screen full screen for a stored session. From there it either moves on to
 * the campus with the news results or returns to the caller with RESULT_OK. With no stored session
 * it closes before building any UI.
 */
package com.vellerio.wordbuddy.ui.academy.news

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.ui.ReportForegroundUsage
import com.vellerio.wordbuddy.ui.academy.WithAcademyPlayerAvatar
import com.vellerio.wordbuddy.ui.academy.legends.AcademyCampusActivity

/** Full-screen academy news screen; passes the results on to the campus. */
class AcademyNewsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips the window setup and setContent entirely.
        val session = SessionStore(this).load() ?: run { finish(); return }
        enableEdgeToEdge()
        // Display cutout mode exists from API 28 on; short-edges mode lets content extend into a
        // notch along the short screen edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // System bars stay hidden, and a swipe shows them only briefly.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        setContent {
            ReportForegroundUsage(session.token)
            MaterialTheme {
                WithAcademyPlayerAvatar {
                    // Opening the campus passes the opening score and the correct and total counts
                    // as extras. The activity then finishes, so pressing back does not return to
                    // the news screen.
                    AcademyNewsScreen(
                        onOpenCampus = { openingScore, correct, total ->
                            startActivity(
                                Intent(this, AcademyCampusActivity::class.java)
                                    .putExtra(AcademyCampusActivity.OpeningScore, openingScore)
                                    .putExtra(AcademyCampusActivity.NewsCorrect, correct)
                                    .putExtra(AcademyCampusActivity.NewsTotal, total),
                            )
                            finish()
                        },
                        onReturnHome = { setResult(RESULT_OK); finish() },
                    )
                }
            }
        }
    }
}
