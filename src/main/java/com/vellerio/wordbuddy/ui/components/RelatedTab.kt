package com.vellerio.wordbuddy.ui.components

/**
 * File-private: one tab pairs a title with its words.
 */
private data class RelatedTab(val title: String, val words: List<String>)
