package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.LookupResult
import com.vellerio.wordbuddy.data.SortMode
import com.vellerio.wordbuddy.data.StudySettings
import com.vellerio.wordbuddy.data.WordFilter

/** Everything the main screens draw from the view model, in one immutable snapshot. */
data class VocabUiState(
    val settings: StudySettings = StudySettings(),
    val error: String? = null,
    val syncError: String? = null,
    // Lookup
    val lookupQuery: String = "",
    val lookupLoading: Boolean = false,
    val lookupError: String? = null,
    val lookupRelatedLoading: Boolean = false,
    val lookupResult: LookupResult? = null,
    val imageBusy: Boolean = false,
    val imageError: String? = null,
    // Word list
    val activeNotebookId: Long = 0L,
    val query: String = "",
    val filter: WordFilter = WordFilter.ALL,
    val sortMode: SortMode = SortMode.MANUAL,
    val isLoadingList: Boolean = false,
    val isRefreshingList: Boolean = false,
    val hideDefinitions: Boolean = false,
    val revealedIds: Set<Long> = emptySet(),
    /** A list position the word list should scroll to, once. */
    val pendingListScroll: Int? = null,
    /** A whole-notebook copy under way. */
    val copyProgress: CatalogCopyProgress? = null,
) {
    /** The list's loading flag, under the name the list screen reads. */
    val listLoading: Boolean get() = isLoadingList
}

/** The sign-in panel's state: an error to show, and whether a sign-in is under way. */
data class LoginUi(val error: String? = null, val loading: Boolean = false)
