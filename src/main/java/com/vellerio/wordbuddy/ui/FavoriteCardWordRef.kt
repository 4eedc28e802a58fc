package com.vellerio.wordbuddy.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.data.VocabEntry

/**
 * Holds session, login state and context once, so callers pass only the entry, notebook id and
 * callback.
 */
class FavoriteCardWordRef(
    private val viewModel: VocabViewModel,
    private val session: State<UserSession>,
    private val loginHint: MutableState<String>,
    private val showLogin: MutableState<Boolean>,
    private val context: Context,
) {
    operator fun invoke(entry: VocabEntry, notebookId: Long, onDone: (Boolean) -> Unit) {
        favoriteCardWord(viewModel, session, loginHint, showLogin, context, entry, notebookId, onDone)
    }
}
