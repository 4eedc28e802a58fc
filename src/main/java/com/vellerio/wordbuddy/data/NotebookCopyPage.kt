package com.vellerio.wordbuddy.data

/** One batch of a notebook copy: how many words it added and how many are left to copy. */
data class NotebookCopyPage(val added: Int, val remaining: Int)
