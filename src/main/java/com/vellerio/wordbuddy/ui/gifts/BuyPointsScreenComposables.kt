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
import androidx.compose.ui.text.font.FontWeight

import com.vellerio.wordbuddy.ui.design.sdp
import com.vellerio.wordbuddy.ui.design.ssp
import com.vellerio.wordbuddy.ui.lookup.Stellar

/**
 * The LazyItemScope receiver means this can only be called inside a lazy list item block. Full
 * width plus Center keeps the spinner in the middle of the list row.
 */
@Composable
private fun LazyItemScope.LoadingIndicatorBox() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sdp(40)),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator(color = Stellar.cyan) }
}

@Composable
private fun LazyItemScope.EmptyTierText() {
    Text(
        "暂无配图档位",
        color = Stellar.onSurfaceVariant,
        fontSize = ssp(14),
    )
}

/**
 * This uses the same size and weight as the withdraw screen section titles, so headings match
 * across screens.
 */
@Composable
private fun LazyItemScope.PaymentMethodTitle() {
    Text(
        "支付方式",
        color = Stellar.onSurface,
        fontSize = ssp(15),
        fontWeight = FontWeight.SemiBold,
    )
}
