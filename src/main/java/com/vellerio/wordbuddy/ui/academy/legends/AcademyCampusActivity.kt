package com.vellerio.wordbuddy.ui.academy.legends

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.vellerio.wordbuddy.data.SessionStore
import com.vellerio.wordbuddy.ui.ReportForegroundUsage
import com.vellerio.wordbuddy.ui.academy.WithAcademyPlayerAvatar
import com.vellerio.wordbuddy.ui.theme.HotWordsTheme

/**
 * Standalone full-screen host for the Legends Campus. Finishes right away when no user session
 * is stored.
 */
class AcademyCampusActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = SessionStore(this).load()
        // finish() does not stop onCreate, so the return is needed; past this point session is
        // non-null for the token use below.
        if (session == null) { finish(); return }
        enableEdgeToEdge()
        // The Legends Campus runs true fullscreen: allow content to draw into the display cutout
        // area and hide the status bar + navigation bar outright.
        //
        // The cutout-mode attribute only exists from API 28, so that write sits behind an
        // SDK_INT guard; the insets block below has no such constraint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Assigning back through the setter is what makes the window apply the changed params;
            // mutating the returned object alone does not push the update.
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // A swipe brings the bars back only transiently, so the hide below stays in effect.
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        setContent {
            ReportForegroundUsage(session.token)
            HotWordsTheme {
                WithAcademyPlayerAvatar {
                    // Missing extras fall back to 0, so a launch without them starts at score 0
                    // with a 0-of-0 tally.
                    val openingScore = intent.getIntExtra(OpeningScore, 0)
                    val newsTally = CampusTally(
                        asked = intent.getIntExtra(NewsTotal, 0),
                        correct = intent.getIntExtra(NewsCorrect, 0),
                    )
                    AcademyLegendsScreen(
                        openingScore = openingScore,
                        newsTally = newsTally,
                        onBack = ::finish,
                    )
                }
            }
        }
    }

    companion object {
        // Intent extras passed in by the launcher: the opening score and the news-day tally.
        const val OpeningScore: String = "com.vellerio.wordbuddy.academy.OPENING_SCORE"
        const val NewsTotal: String = "com.vellerio.wordbuddy.academy.NEWS_TOTAL"
        const val NewsCorrect: String = "com.vellerio.wordbuddy.academy.NEWS_CORRECT"
    }
}
