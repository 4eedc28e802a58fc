/*
 * Builds one VocabEntry per word head, in head order. Each entry comes from a packed entry matched
 * by text, or the packed entry at the same index, or a stub.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.BuiltInWordbookSeeder
import com.vellerio.wordbuddy.data.VocabEntry
import com.vellerio.wordbuddy.data.WordHeads

/** 逐条与 heads 对齐：先按词精确匹配，找不到时回退到 packed 中同下标的条目 */
internal fun alignedEntries(
    heads: WordHeads,
    byText: Map<String, VocabEntry>,
    packed: BuiltInWordbookSeeder.Packed,
    notebookId: Long,
): List<VocabEntry> =
    heads.items.mapIndexed { index, head ->
        val key = head.text.trim().lowercase()
        // A head " Apple " looks up key "apple". Position is used only when no text matches, and
        // getOrNull gives null once index passes the end of packed.entries.
        val entry = byText[key] ?: packed.entries.getOrNull(index)
        if (entry != null) {
            // The head supplies id, text, phrase flag and sortOrder. Its IPA values replace the
            // packed ones only when they are non-null.
            entry.copy(
                id = head.id,
                notebookId = notebookId,
                text = head.text,
                isPhrase = head.isPhrase,
                ipaUk = head.ipaUk ?: entry.ipaUk,
                ipaUs = head.ipaUs ?: entry.ipaUs,
                sortOrder = head.sortOrder,
            )
        } else {
            head.toStub(notebookId)
        }
    }
