/*
 * Passes the page and start index for notebook id unchanged to repo.prependEarlier.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.WordPage

internal fun VocabViewModel.prependEarlierWords(id: Long, page: WordPage, start: Int) {
    repo.prependEarlier(id, page, start)
}
