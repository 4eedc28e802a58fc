/*
 * Shows a black, blue-bordered box that types out a notice one character at a time and has it read
 * aloud. It then grows into a two-option menu, has the menu prompt read aloud, and reports the
 * tapped option as 1 or 2 through onChoose. Three flags only ever go from false to true, in order:
 * showMenu, then menuSpoken, then chosen. The lifecycle loop checks these flags, so a stage that
 * has finished is not replayed when the screen resumes. The narrator lives as long as the
 * application context it is remembered with, and it is closed when this composable leaves.
 */
package com.vellerio.wordbuddy.ui.academy.legends

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.vellerio.wordbuddy.ui.academy.news.AcademyNewsNarrator
import com.vellerio.wordbuddy.ui.academy.news.NewsFrame
import kotlinx.coroutines.delay

@Composable
internal fun NewsFrame.CampusFork(
    width: Float,
    compact: Boolean,
    onChoose: (Int) -> Unit,
) {
    val context = LocalContext.current.applicationContext
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the same object as the DisposableEffect below, so each narrator created here is
    // closed when it is replaced or disposed.
    val narrator = remember(context) { AcademyNewsNarrator(context) }
    var notice by remember { mutableStateOf("") }
    var showMenu by remember { mutableStateOf(false) }
    var menuSpoken by remember { mutableStateOf(false) }
    var chosen by remember { mutableStateOf(false) }

    DisposableEffect(narrator) { onDispose { narrator.close() } }

    LaunchedEffect(lifecycle) {
        // The block restarts each time the lifecycle reaches RESUMED and is cancelled when it
        // drops below. A pause during typing restarts the notice from its first character, because
        // showMenu is still false.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (!showMenu) {
                val text = "现在是分歧点。"
                // Reveal the notice one character at a time before reading it aloud.
                for (index in 1..text.length) {
                    notice = text.take(index)
                    // The notice has 7 characters, so at 48 ms each the typing takes about 336 ms
                    // before the read starts.
                    delay(48)
                }
                narrator.read(text)
                delay(350)
                showMenu = true
            }
            // If the block is cancelled during this read, menuSpoken stays false and the prompt is
            // read again on the next resume.
            if (!menuSpoken) {
                narrator.read("请选择课程。一，上部课程。二，下部课程。")
                menuSpoken = true
            }
        }
    }

    // Options only become tappable after the menu prompt has been read, and they stop being
    // tappable after the first choice.
    val canSelect = menuSpoken && !chosen
    val shape = RoundedCornerShape(dp(4f))
    Box(
        modifier = bounds(
            width / 2f,
            when {
                // Compact mode subtracts 39 from this value whether or not the menu is shown (164
                // becomes 125, 148 becomes 109). The menu state also makes the box narrower and
                // taller.
                showMenu && compact -> 125f
                showMenu -> 164f
                compact -> 109f
                else -> 148f
            },
            width * if (showMenu) 0.62f else 0.72f,
            if (showMenu) 140f else 86f,
        )
            .background(Color.Black, shape)
            .border(dp(3f), Color(0xFF598CF2), shape),
        contentAlignment = Alignment.Center,
    ) {
        if (showMenu) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dp(width * 0.067f)),
                verticalArrangement = Arrangement.spacedBy(dp(2f)),
                horizontalAlignment = Alignment.Start,
            ) {
                // Stays on the waiting text until the prompt read finishes and menuSpoken flips.
                Text(
                    text = if (menuSpoken) "请选择课程。" else "正在播报路线…",
                    color = Color.White,
                    fontSize = sp(22f),
                    fontWeight = FontWeight.SemiBold,
                )
                // choice is index + 1, so the first label reports 1 and the second reports 2.
                listOf("1 上部课程", "2 下部课程").forEachIndexed { index, label ->
                    val choice = index + 1
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(dp(36f))
                            .clickable(
                                enabled = canSelect,
                                role = Role.Button,
                            ) {
                                // The flags are checked again here because two taps can arrive
                                // before recomposition turns the clickable off. Setting chosen
                                // first means onChoose fires at most once.
                                if (menuSpoken && !chosen) {
                                    chosen = true
                                    onChoose(choice)
                                }
                            },
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Options turn grey whenever they can't be selected, which includes after
                        // a choice has been made.
                        Text(
                            text = label,
                            color = if (canSelect) Color.White else Color(0xFF969EAA),
                            fontSize = sp(22f),
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        } else {
            // Starts empty and grows as the typing loop updates notice.
            Text(
                text = notice,
                color = Color.White,
                fontSize = sp(27f),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
