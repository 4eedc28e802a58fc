/*
 * Supplies the item-scoped pieces of the points ledger list: a centred spinner while entries load
 * and the text shown when there are none.
 */
package com.vellerio.wordbuddy.ui.gifts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

/**
 * Full-width box with 40 scaled units of padding, so the spinner sits centred in its list row.
 */
@Composable
private fun LazyItemScope.LedgerLoadingBox() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sdp(40)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = Stellar.cyan)
    }
}

@Composable
private fun LazyItemScope.EmptyLedgerText() {
    Text(
        "还没有搭币记录",
        color = Stellar.onSurfaceVariant,
        fontSize = ssp(14),
    )
}
