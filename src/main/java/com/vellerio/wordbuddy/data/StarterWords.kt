/*
 * Keeps a two-word bundled vocabulary in memory and looks entries up by spelling, with a fixed id
 * set aside for the guest notebook.
 */
package com.vellerio.wordbuddy.data

/**
 * Small bundled word list.
 */
object StarterWords {
    /** Notebook id used for the guest notebook. */
    const val GuestNotebookId = -100L

    /**
     * The list is built once, when the object is first used, and it cannot be changed afterwards;
     * find returns the earliest match, so entry order decides ties.
     */
    val entries: List<VocabEntry> = listOf(
        VocabEntry(
            text = "hello",
            ipaUk = "həˈləʊ",
            ipaUs = "həˈloʊ",
            definitions = listOf(Definition("int.", "你好；喂")),
            examples = listOf(
                ExampleSentence(
                    english = "Hello, how are you?",
                    chinese = "你好，你最近怎么样？",
                ),
            ),
        ),
        VocabEntry(
            text = "world",
            ipaUk = "wɜːld",
            ipaUs = "wɝːld",
            definitions = listOf(Definition("n.", "世界；地球")),
            examples = listOf(
                ExampleSentence(
                    english = "People live all over the world.",
                    chinese = "世界各地都有人居住。",
                ),
            ),
        ),
    )

    /**
     * The lookup scans the list in order and ignores case, so find("HELLO") returns the hello
     * entry and find("hi") returns null.
     */
    fun find(query: String): VocabEntry? =
        entries.find { it.text.equals(query, ignoreCase = true) }
}
