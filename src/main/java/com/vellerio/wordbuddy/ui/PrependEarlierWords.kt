package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.WordPage

private fun VocabViewModel.prependEarlierWords(id: Long, page: WordPage, start: Int) {
    repo.prependEarlier(id, page, start)
}
