/*
 * Flips one entry's selection, using an exclusion set while select-all is on and explicit id and
 * entity collections otherwise.
 */
package com.vellerio.wordbuddy.ui.list

import com.vellerio.wordbuddy.data.VocabEntry

internal class EntrySelectionToggle(
    private val entry: VocabEntry,
    private val selected: Boolean,
    private val selectedAll: androidx.compose.runtime.MutableState<Boolean>,
    private val excludedSet: androidx.compose.runtime.MutableState<Set<Long>>,
    private val selectedIds: androidx.compose.runtime.MutableState<Set<Long>>,
    private val selectedEntities: androidx.compose.runtime.MutableState<Map<Long, VocabEntry>>
) : Function0<Unit> {
    override fun invoke() {
        val all = selectedAll.value
        // Under select-all every entry counts as selected unless excluded, so the toggle only
        // flips this id in excludedSet and leaves selectedIds untouched.
        if (all) {
            val excluded = excludedSet.value.contains(entry.id)
            excludedSet.value = if (excluded) excludedSet.value - entry.id else excludedSet.value + entry.id
            return
        }
        // selected is fixed at construction and decides add or remove; ids and the entity map
        // change together so they stay in step.
        if (selected) {
            selectedIds.value = selectedIds.value - entry.id
            selectedEntities.value = selectedEntities.value - entry.id
        } else {
            selectedIds.value = selectedIds.value + entry.id
            selectedEntities.value = selectedEntities.value + (entry.id to entry)
        }
    }
}
