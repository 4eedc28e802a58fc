/*
 * Chooses how to apply a notebook's word heads progressively: by bundled id, by a slug that has a
 * packaged spec, or else by the given heads.
 */
package com.vellerio.wordbuddy.ui

import com.vellerio.wordbuddy.data.BuiltInWordbookSeeder
import com.vellerio.wordbuddy.data.Notebook
import com.vellerio.wordbuddy.data.WordHeads

internal suspend fun VocabViewModel.loadHeads(id: Long, notebook: Notebook?, heads: WordHeads) {
    if (BuiltInWordbookSeeder.isBundledId(id)) {
        applyBundledProgressive(id)
        // The bundled path gets only id, so heads are not used here.
        return
    }
    val slug = notebook?.slug
    if (slug != null && BuiltInWordbookSeeder.specForSlug(slug) != null) {
        applyPackagedCatalogProgressive(id, slug, heads)
    } else {
        applyHeadsProgressive(id, heads)
    }
}
