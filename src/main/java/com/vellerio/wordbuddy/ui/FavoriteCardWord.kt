package com.vellerio.wordbuddy.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import com.vellerio.wordbuddy.data.UserSession
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.addNotebookWord
import kotlinx.coroutines.launch

/**
 * Saves [entry] (from a locked catalog book or a card) to the user's notebook [notebookId]; a
 * guest is sent to sign in with a hint instead. [onDone] tells whether it was saved.
 */
fun favoriteCardWord(
    vm: VocabViewModel,
    session: State<UserSession>,
    loginHint: MutableState<String>,
    showLogin: MutableState<Boolean>,
    context: Context,
    entry: VocabEntry,
    notebookId: Long,
    onDone: (Boolean) -> Unit,
) {
    if (session.value.isGuest) {
        loginHint.value = "登录后可收藏单词"
        showLogin.value = true
        onDone(false)
        return
    }
    vm.viewModelScope.launch {
        runCatching { vm.api.addNotebookWord(session.value.token, notebookId, entry) }
            .onSuccess { saved ->
                vm.repo.cacheEntry(saved)
                val name = vm.notebooks.value.firstOrNull { it.id == notebookId }?.name ?: "生词本"
                Toast.makeText(context, "已收藏到「$name」", Toast.LENGTH_SHORT).show()
                onDone(true)
            }
            .onFailure { e ->
                Toast.makeText(context, e.message ?: "收藏失败", Toast.LENGTH_SHORT).show()
                onDone(false)
            }
    }
}
