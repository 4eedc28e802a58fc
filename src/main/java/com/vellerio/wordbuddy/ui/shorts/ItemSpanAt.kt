/*
 * Turns a per-clip grid span function into an index lookup over items, and uses the given span
 * scope as the receiver of span on each call.
 */
package com.vellerio.wordbuddy.ui.shorts

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(
    private val span: LazyGridItemSpanScope.(ShortClip) -> GridItemSpan,
    private val items: List<ShortClip>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
