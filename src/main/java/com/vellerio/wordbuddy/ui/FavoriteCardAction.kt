/*
 * Captures the view model, session, login prompt state and context so that a card can favourite an
 * entry into a notebook given only the entry, a notebook id and a done callback. The loginHint and
 * showLogin holders are passed to favoriteCardWord as writable MutableState.
 */
package com.vellerio.wordbuddy.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.data.VocabEntry

internal class FavoriteCardAction(
    private val viewModel: VocabViewModel,
    private val session: State<UserSession>,
    private val loginHint: MutableState<String>,
    private val showLogin: MutableState<Boolean>,
    private val context: Context,
) : (VocabEntry, Long, (Boolean) -> Unit) -> Unit {
    override fun invoke(entry: VocabEntry, notebookId: Long, onDone: (Boolean) -> Unit) = favoriteCardWord(viewModel, session, loginHint, showLogin, context, entry, notebookId, onDone)
}
