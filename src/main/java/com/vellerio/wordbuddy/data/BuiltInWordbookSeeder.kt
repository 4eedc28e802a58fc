package com.vellerio.wordbuddy.data

import android.app.Application

/**
 * The catalog books shipped with the app (assets/wordbooks/<slug>.txt, one `word<TAB>pos. meaning`
 * a line). A signed-out user reads them under their bundled ids; a server catalog book with the
 * same slug takes its details from here.
 */
object BuiltInWordbookSeeder {
    /** One shipped book: its [slug], its name, and the notebook id it has when read locally. */
    data class Spec(val slug: String, val name: String, val bundledId: Long)

    /** A book's entries and their heads, in the file's order. */
    data class Packed(val entries: List<VocabEntry>, val heads: WordHeads)

    val specs = listOf(
        Spec("zhongkao", "中考词汇", -1L),
        Spec("gaokao", "高考词汇", -2L),
        Spec("cet4", "四级词汇", -3L),
        Spec("cet6", "六级词汇", -4L),
    )

    private val cache = mutableMapOf<String, Packed>()

    fun isBundledId(id: Long): Boolean = specs.any { it.bundledId == id }

    fun specForSlug(slug: String): Spec? = specs.firstOrNull { it.slug == slug }

    /** The shipped books as locked catalog notebooks under their bundled ids. */
    fun notebooks(): List<Notebook> = specs.map { Notebook(it.bundledId, it.name, it.slug, isSystem = true, isLocked = true) }

    fun load(app: Application, id: Long): Packed? = specs.firstOrNull { it.bundledId == id }?.let { loadBySlug(app, it.slug) }

    @Synchronized
    fun loadBySlug(app: Application, slug: String): Packed? {
        val spec = specForSlug(slug) ?: return null
        cache[slug]?.let { return it }
        val lines = runCatching { app.assets.open("wordbooks/$slug.txt").bufferedReader().readLines() }.getOrNull() ?: return null
        val entries = lines.filter { it.isNotBlank() }.mapIndexed { i, line ->
            val text = line.substringBefore('\t').trim()
            val meaning = line.substringAfter('\t', "").trim()
            VocabEntry(
                // Bundled word ids stay below every server id and apart per book: -1000001, -2000001, ...
                id = spec.bundledId * 1_000_000 - (i + 1),
                notebookId = spec.bundledId,
                text = text,
                isPhrase = ' ' in text,
                sortOrder = i,
                meaning = meaning,
                definitions = listOf(Definition(meaning.substringBefore(' '), meaning.substringAfter(' '))),
            )
        }
        val heads = WordHeads(entries.map { WordHead(it.id, it.text, it.isPhrase, it.ipaUk, it.ipaUs, it.sortOrder) })
        return Packed(entries, heads).also { cache[slug] = it }
    }
}
