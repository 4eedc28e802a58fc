/*
 * Holds one page of likers, with a total count and an optional next offset that defaults to null.
 */
package com.vellerio.wordbuddy.data

data class HomophoneLikersPage(
    val total: Int,
    val items: List<WordHomophoneLiker>,
    val nextOffset: Int? = null,
)
