package com.vellerio.wordbuddy.data

/**
 * Small bundled word list.
 */
object StarterWords {
    /** Notebook id used for the guest notebook. */
    const val GuestNotebookId = -100L

    /**
     * find scans this list in order, so the first entry wins if two texts differ only in case.
     */
    val entries: List<VocabEntry> = listOf(
        VocabEntry(
            text = "hello",
            phoneticUk = "həˈləʊ",
            phoneticUs = "həˈloʊ",
            definitions = listOf(Definition("int.", "你好；喂")),
            examples = listOf(
                ExampleSentence(
                    en = "Hello, how are you?",
                    zh = "你好，你最近怎么样？",
                ),
            ),
        ),
        VocabEntry(
            text = "world",
            phoneticUk = "wɜːld",
            phoneticUs = "wɝːld",
            definitions = listOf(Definition("n.", "世界；地球")),
            examples = listOf(
                ExampleSentence(
                    en = "People live all over the world.",
                    zh = "世界各地都有人居住。",
                ),
            ),
        ),
    )

    /**
     * Matching ignores case, so "HELLO" returns the hello entry; null when nothing matches.
     */
    fun find(query: String): VocabEntry? =
        entries.find { it.text.equals(query, ignoreCase = true) }
}
